package com.product.util;

public class RestUtils {

    /**
     * Posts the JSON text to url and gives back the response text.
     */
    public static String doPost(String url, String json) {
        return RestBaseUtils.onHttpPost(0L, 1000, 60000, null, url, null, json, String.class, null, RestUtils.class);
    }
}
