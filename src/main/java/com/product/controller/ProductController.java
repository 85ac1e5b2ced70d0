/*
 * Exposes one POST endpoint that runs a named method through ProductReflect and returns its result
 * as a JSON string. The session is either URL-decoded from the request or, when absent, built from
 * ent_id, user_id, user_name and locale and serialized to JSON before dispatch. The result becomes
 * an empty string, the string itself, or JSON of a normalized object, and caught exceptions become
 * failure responses. StatisticUtils counts each call on entry and records its elapsed time on
 * exit.
 */
package com.product.controller;

import com.alibaba.fastjson.JSON;
import com.product.exception.ServiceRuntimeException;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.util.RestBaseUtils;
import com.product.util.StatisticUtils;
import com.product.util.Utils;

import java.lang.reflect.InvocationTargetException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ProductController {
	private static final Logger LOGGER = LoggerFactory.getLogger(ProductController.class);

	@Autowired
	HttpServletRequest request;
	
	@Autowired
	HttpServletResponse response;
	
	@Autowired
	private LoadBalancerClient loadBalancerClient;
	
	@Autowired
	@Qualifier("ServiceMethodReflect")
	ProductReflect productReflect;
	
	/**
	 * Convenience overload that passes a null versionCode, so the dispatcher receives no version.
	 */
	public String onRestService(String method,String session,String ent_id,String user_id,String user_name,String locale,String param) {
		return onRestService(method,null,session,ent_id,user_id,user_name,locale,param);
	}
	
	@RequestMapping(value = "/rest", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public String onRestService(@RequestParam("method") String method,@RequestParam(value = "versionCode", required = false) String versionCode,
			@RequestParam(value = "session", required = false) String session,@RequestParam(value = "ent_id", required = false) String ent_id,
			@RequestParam(value = "user_id", required = false) String user_id,@RequestParam(value = "user_name", required = false) String user_name,
			@RequestParam(value = "locale", required = false) String locale,@RequestBody(required = false) String param) {
		
		long startTimeMillis= System.currentTimeMillis();
		
		// This increment is paired with onDecrementMethod in the finally block, which runs on
		// every return path, including the error responses.
		StatisticUtils.onIncrementMethod(method);
		
		LOGGER.info(String.format("---->method=%1$s session=%2$s param=%3$s ent_id=%4$s user_id=%5$s user_name=%6$s locale=%7$s",method+"",session+"",param+"",ent_id+"",user_id+"",user_name+"",locale+""));
		
	    try {
	    	// a session sent through RestBaseUtils arrives encoded once more than curl sends it
	    	if (!StringUtils.isEmpty(session))
	    	{
	    		session=RestBaseUtils.onURLDecoder(session, "UTF-8");
	    	}
	    	// without a session, build one from the individual fields
	    	if (StringUtils.isEmpty(session) && !StringUtils.isEmpty(ent_id))
	    	{
	    		ServiceSession serviceSession=new ServiceSession();
	    		
	    		if (!StringUtils.isEmpty(ent_id)) 
	    		{
	    			// A non-numeric id such as "abc" makes Long.parseLong throw
	    			// NumberFormatException, which the generic handler turns into a failure with
	    			// code "10000".
	    			serviceSession.setEnt_id(Long.parseLong(ent_id));
	    		}
	    		if (!StringUtils.isEmpty(user_id)) 
	    		{
	    			serviceSession.setUser_id(Long.parseLong(user_id));
	    		}
	    		serviceSession.setUser_name(user_name);
	    		serviceSession.setLocale(locale);
	    		
	    		session=JSON.toJSONString(serviceSession);
	    	}
	    		
			// Returns from the try block still pass through the finally block, so timing covers
			// the reflective call and the serialization below.
			Object retdata= productReflect.executeClassMethod(method, versionCode, session, param);
			
			if (retdata==null) {
				return "";
			}
			if (retdata instanceof String)
			{
				return (String)retdata;
			}
			else
			{
				return JSON.toJSONString(Utils.toNormalJSONObject(retdata));
			}
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			
			// The reflective call wraps whatever the invoked method threw, so the handler inspects
			// the underlying exception to choose the response.
			Throwable targetException = e.getTargetException();
			
			// Argument errors map to code "10000" but keep the thrown message.
			if(targetException instanceof IllegalArgumentException){
			    return JSON.toJSONString(ServiceResponse.buildFailure(null, "10000", targetException.getMessage()));
			}
			if (targetException instanceof ServiceRuntimeException) {
				ServiceRuntimeException serviceException = (ServiceRuntimeException) targetException;
				// Service exceptions carry their own code, which is passed through to the client
				// unchanged.
				return JSON.toJSONString(ServiceResponse.buildFailure(null,serviceException.getCode(), serviceException.getMessage()));
			}
			// Any other underlying exception still yields code "10000", with the message taken
			// from the wrapping exception through Utils.getLastExceptionMessage.
			return JSON.toJSONString(ServiceResponse.buildFailure(null, "10000", Utils.getLastExceptionMessage(e)));
		} catch (Exception e) {
			return JSON.toJSONString(ServiceResponse.buildFailure(null, "10000", Utils.getLastExceptionMessage(e)));
		}
	    finally
		{
	    	long endTimeMillis=System.currentTimeMillis();
	    	// Elapsed time is in milliseconds.
	    	long elapsed=endTimeMillis-startTimeMillis;
	    	
	    	StatisticUtils.onDecrementMethod(method, elapsed);
		}
	}

}
