package com.product.util;

import com.alibaba.fastjson.JSON;

public class Utils {

    /**
     * The object as fastjson's JSON tree (JSONObject, JSONArray or a plain value).
     */
    public static Object toNormalJSONObject(Object object) {
        return JSON.toJSON(object);
    }

    /**
     * The message of the innermost cause.
     */
    public static String getLastExceptionMessage(Throwable e) {
        Throwable last = e;
        while (last.getCause() != null && last.getCause() != last) {
            last = last.getCause();
        }
        return last.getMessage();
    }
}
