/*
 * Dispatches a "bean.method" call to a Spring bean by reflection, with the session and parameters
 * parsed from JSON strings.
 */
package com.product.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.model.ServiceSession;
import com.product.util.SpringContext;

import java.lang.reflect.Method;

import org.springframework.util.StringUtils;

/**
 * Calls "bean.method" on a Spring bean: the method takes (ServiceSession, JSONObject), and with a
 * versionCode the method "method_versionCode" is called instead.
 */
public class ProductReflect {

    public Object executeClassMethod(String method, String versionCode, String session, String param) throws Exception {
        int position = method.lastIndexOf('.');
        // The last dot splits bean from method, so "a.b.query" looks up bean "a.b". A name with no
        // dot or only a leading dot is rejected.
        if (position < 1) {
            throw new IllegalArgumentException("method must be bean.method: " + method);
        }
        Object bean = SpringContext.getContext().getBean(method.substring(0, position));
        String methodName = method.substring(position + 1);
        if (!StringUtils.isEmpty(versionCode)) {
            methodName = methodName + "_" + versionCode;
        }
        // getMethod finds only public methods taking exactly (ServiceSession, JSONObject), so
        // "goods.get" with versionCode "2" needs a public get_2.
        Method target = bean.getClass().getMethod(methodName, ServiceSession.class, JSONObject.class);

        // A null or empty string gives a blank ServiceSession or an empty JSONObject.
        ServiceSession serviceSession = StringUtils.isEmpty(session) ? new ServiceSession() : JSON.parseObject(session, ServiceSession.class);
        JSONObject paramObject = StringUtils.isEmpty(param) ? new JSONObject() : JSON.parseObject(param);
        // An exception thrown by the target arrives wrapped in InvocationTargetException.
        return target.invoke(bean, serviceSession, paramObject);
    }
}
