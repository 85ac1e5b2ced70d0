/*
 * Helpers for outbound HTTP calls through Spring's RestTemplate, plus two text helpers. The
 * onHttpPost overloads fill in defaults step by step: a session object becomes a JSON "session"
 * URI variable, both timeouts default to 1000 ms and the content type defaults to JSON. Every
 * overload, like onHttpGet, ends in onHttpRequest. That method copies the shared RestTemplate
 * bean, expands the URI template, sends the request and logs the timing. On failure it prints a
 * readable form of the error built by onErrorDiscovery and rethrows the original exception.
 */
package com.product.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriTemplate;

public class RestBaseUtils {

    /**
     * Each call looks the bean up again through SpringContext, so that context must be ready
     * before any request helper runs.
     */
    public static RestTemplate getRestTemplate() {
        return SpringContext.getContext().getBean(RestTemplate.class);

    }

    /**
     * Decodes text with the given charset, then turns escapes that survive one decode back into
     * JSON punctuation. For example, "%257B" decodes to "%7B", which then becomes "{". Note that
     * "%22" becomes a single quote, not a double quote.
     */
    public static String  onURLDecoder(String text,String charset) {
        // Starts as the input, so an unsupported charset returns the text unchanged.
        String response=text;
        try {
            response = URLDecoder.decode(text, charset);
            System.out.println(response);
            // Hex escapes are case-insensitive, so "%7b" left after decoding is matched as well.
            Pattern pattern = Pattern.compile("(%7B)|(%22)|(%3A)|(%2C)|(%7D)", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(response);
            StringBuffer buffer = new StringBuffer();
            // appendReplacement copies the text between matches plus the replacement into buffer,
            // and appendTail then adds whatever follows the last match.
            while (matcher.find()) {
                if ("%7B".equalsIgnoreCase(matcher.group())) {
                    matcher.appendReplacement(buffer, "{");
                } else if ("%22".equalsIgnoreCase(matcher.group())) {
                    matcher.appendReplacement(buffer, "'");
                } else if ("%3A".equalsIgnoreCase(matcher.group())) {
                    matcher.appendReplacement(buffer, ":");
                } else if ("%2C".equalsIgnoreCase(matcher.group())) {
                    matcher.appendReplacement(buffer, ",");
                } else if ("%7D".equalsIgnoreCase(matcher.group())) {
                    matcher.appendReplacement(buffer, "}");
                }

            }
            matcher.appendTail(buffer);
            return buffer.toString();
        } catch (UnsupportedEncodingException e) {
            return response;
        }

    }

    /**
     * Turns known client error messages into a short message naming the caller label and the
     * missing service or URL. A message matching no branch, or a branch whose pattern fails, is
     * returned unchanged. message must not be null.
     */
    public static String onErrorDiscovery(String name,String remoteURL, String message) {
        // Load balancer failure: the text after "for client:" is taken as the service name.
        if (message.startsWith("com.netflix.client.ClientException")) {
            String patternExpr = "com.netflix.client.ClientException:\\s+Load\\s+balancer\\s+does\\s+not\\s+have\\s+available\\s+server\\s+for\\s+client:\\s+(?<servicename>.+)";
            Pattern pattern = Pattern.compile(patternExpr);
            Matcher matcher = pattern.matcher(message);
            if (matcher.find()) {
                return String.format("未发现可用的%1$s服务:%2$s", name,matcher.group("servicename"));
            }
        } else if (message.startsWith("Read timed out executing POST")) {
            // Everything after "POST" is taken as the URL that timed out.
            String patternExpr = "Read\\s+timed\\s+out\\s+executing\\s+POST\\s*(?<remoteURL>.+)";
            Pattern pattern = Pattern.compile(patternExpr);
            Matcher matcher = pattern.matcher(message);
            if (matcher.find()) {
                return String.format("执行%1$s远程POST请求【%2$s】超时",name, matcher.group("remoteURL"));
            }
        } else if (message.startsWith("java.lang.IllegalStateException")||message.startsWith("No instances available for")) {
            System.out.println("run where--->"+message);
            String eurekaServer = "";
            String servicename = "";
            // The leading ".*" lets the phrase follow an exception class prefix, and the text
            // after the phrase is kept as the registry part.
            String patternExpr = ".*No\\s+instances\\s+available\\s+for\\s*(?<eurekaServer>.+)";
            Pattern pattern = Pattern.compile(patternExpr);
            Matcher matcher = pattern.matcher(message);
            if (matcher.find()) {
                eurekaServer = matcher.group("eurekaServer");
                patternExpr = "http://(?<servicename>.+)(?<URI>.+)";
                pattern = Pattern.compile(patternExpr);
                matcher = pattern.matcher(remoteURL);
                if (matcher.find()) {
                    servicename = matcher.group("servicename");
                    int position = servicename.indexOf("/");
                    // A URL with no "/" after the host keeps the whole captured text.
                    if (position > 0) {
                        servicename = servicename.substring(0, position);
                    }
                    return String.format("注册中心【%1$s】服务%2$s【%3$s】不可用", eurekaServer,name, servicename);
                }
            }
        }
         return message;
    }


	/**
	 * Shortest form: it uses trace id 0 and no logger class, so the call is not logged.
	 */
	public static <T, Y> T onHttpPost(String templateURL, Y session, String value, Class<T> responseType) {
		return onHttpPost(0L, templateURL, session, value, responseType, null);
	}

	public static <T, Y> T onHttpPost(long traceID, String templateURL, Y session, String value,
			Class<T> responseType) {
		return onHttpPost(traceID, templateURL, session, value, responseType, null);

	}

	public static <T, X, Y> T onHttpPost(long traceID, String templateURL, Y session, String value,
			Class<T> responseType, Class<X> instanceType) {
		// Serializes session to JSON as the only URI variable, so templateURL needs a {session}
		// placeholder for the value to appear.
		Map<String, String> paramsMap = Collections.singletonMap("session", JSON.toJSONString(session));
		return onHttpPost(traceID, templateURL, paramsMap, value, responseType, instanceType);
	}

	public static <T, X> T onHttpPost(long traceID, String templateURL, Map<String, String> paramsMap, String value,
			Class<T> responseType, Class<X> instanceType) {
		// Defaults are 1000 ms for both connect and read, a JSON UTF-8 body and no callback.
		int connectTimeout = 1000;
		int readTimeout = 1000;
		String mediaType = "application/json; charset=UTF-8";
		return onHttpPost(traceID, connectTimeout, readTimeout, mediaType, templateURL, paramsMap, value, responseType,
				null, instanceType);

	}

	public static <T, X> T onHttpPost(long traceID, int connectTimeout, int readTimeout, String mediaType,
			String templateURL, Map<String, String> paramsMap, String value, Class<T> responseType,
			RestCallback callback, Class<X> instanceType) {
		return onHttpRequest("POST", traceID, connectTimeout, readTimeout, mediaType, templateURL, paramsMap, value,
				responseType, callback, instanceType);

	}

	public static <T, X> T onHttpGet(long traceID, int connectTimeout, int readTimeout, String mediaType,
			String templateURL, Map<String, String> paramsMap, Class<T> responseType, RestCallback callback,
			Class<X> instanceType) {
		// A GET carries no body, so value is passed as null.
		return onHttpRequest("GET", traceID, connectTimeout, readTimeout, mediaType, templateURL, paramsMap, null,
				responseType, callback, instanceType);
	}

	public static <T, X> T onHttpRequest(String httpMethod, long traceID, int connectTimeout, int readTimeout,
			String mediaType, String templateURL, Map<String, String> paramsMap, String value, Class<T> responseType,
			RestCallback callback, Class<X> instanceType) {
		// A template of this call's own, with the shared one's converters, interceptors, error handler
		// and URI handler, so its timeouts below never reach another call.
		RestTemplate shared = getRestTemplate();
		RestTemplate restTemplate = new RestTemplate(shared.getMessageConverters());
		restTemplate.setInterceptors(shared.getInterceptors());
		restTemplate.setErrorHandler(shared.getErrorHandler());
		restTemplate.setUriTemplateHandler(shared.getUriTemplateHandler());
		String remoteURL = templateURL;
		// Without variables the template string is used as the URL as it is. With variables, each
		// {name} is replaced by its map value.
		if (paramsMap != null && paramsMap.size() > 0) {
			UriTemplate template = new UriTemplate(templateURL);
			remoteURL = template.expand(paramsMap).toString();
			if (instanceType != null) {
				Logger logger = LoggerFactory.getLogger(instanceType);
				logger.debug(String.format("current transfer:\r\n===============\r\n%1$s\r\n===============\r\n",
						remoteURL));
			}

		}

		// A fresh factory per call carries this call's timeouts, and it is set only on the copy,
		// so the shared bean keeps its own.
		SslClientHttpRequestFactory requestFactory = new SslClientHttpRequestFactory();

		requestFactory.setConnectTimeout(connectTimeout);
		requestFactory.setReadTimeout(readTimeout);

		restTemplate.setRequestFactory(requestFactory);

		HttpHeaders headers = new HttpHeaders();

		// A null or empty mediaType falls back to JSON UTF-8. The header travels only with the
		// POST entity, because the GET branch sends no entity.
		if (!StringUtils.isEmpty(mediaType)) {
			MediaType type = MediaType.parseMediaType(mediaType);
			headers.setContentType(type);
		} else {
			MediaType type = MediaType.parseMediaType("application/json; charset=UTF-8");
			headers.setContentType(type);
		}

		T response = null;
		long startTimeMillis = System.currentTimeMillis();
		// Created per call, since SimpleDateFormat instances are not thread-safe.
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
		try {

			if ("POST".equalsIgnoreCase(httpMethod)) {
				// value must be JSON object text. It is parsed and serialized again, so the body
				// sent is fastjson's rendering, not the exact input string.
				JSONObject jsonObj = JSONObject.parseObject(value);
				HttpEntity<String> postEntity = new HttpEntity<String>(jsonObj.toString(), headers);
				response = restTemplate.postForObject(remoteURL, postEntity, responseType);

			} else {
				// Any method other than POST, in any letter case, is sent as a GET.
				response = restTemplate.getForObject(remoteURL, responseType);
			}

		} catch (Exception e) {
			System.out.println("远程请求:---->" + e.getMessage());
			// String.valueOf turns a null exception message into "null", because onErrorDiscovery
			// needs a non-null message. Its result is only printed, and the original exception is
			// rethrown unchanged.
			String message = onErrorDiscovery("远程请求:---->",remoteURL,String.valueOf(e.getMessage()));
			System.out.println("远程请求:---->parse---->" + message);
			throw e;
		} finally {
			long endTimeMillis = System.currentTimeMillis();
			// Runs on success and failure alike, logging the trace id, URL, start, end and elapsed
			// milliseconds whenever a logger class is given.
			if (instanceType != null) {
				Logger logger = LoggerFactory.getLogger(instanceType);
				logger.info(String.format(
						"onHttpPost:traceID->[%1$d] remoteURL->[%2$s] starttime->[%3$s] " + "endtime->[%4$s] "
								+ "usetime->[%5$d] timestamp->[%6$s]",
						traceID, remoteURL, formatter.format(new Date(startTimeMillis)),
						formatter.format(new Date(endTimeMillis)), (endTimeMillis - startTimeMillis), formatter.format(new Date())));
			}
		}
		return response;
	}
}
