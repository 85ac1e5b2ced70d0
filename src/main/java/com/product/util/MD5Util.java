/*
 * Returns the lowercase hex MD5 digest of a string's UTF-8 bytes through one shared instance.
 */
package com.product.util;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

public class MD5Util {

    private static final MD5Util instance = new MD5Util();

    public static MD5Util getInstance() {
        return instance;
    }

    /**
     * The hex MD5 of the text's UTF-8 bytes.
     */
    public String md5(String text) {
        // A null text throws NullPointerException at getBytes.
        return DigestUtils.md5Hex(text.getBytes(StandardCharsets.UTF_8));
    }
}
