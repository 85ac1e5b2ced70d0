/*
 * Holds two unrelated helpers. One reversibly scrambles text: UTF-8 bytes are Base64-encoded, then
 * every character found in one table is swapped for the character at the same index in a second
 * table. The other checks password strength. Each character is looked up by its position in fixed
 * character sequences (alphabet, digits, keyboard rows, symbols); runs of three repeated,
 * ascending or descending positions are rejected, and so are passwords that mix too few
 * categories. Every failure is thrown as a plain Exception whose message is the reason.
 */
package com.product.util;

import com.alibaba.druid.util.StringUtils;
import com.product.language.MessageSourceHelper;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @描述：编码及密码规则校验工具类
 */
public class EncryptUtils {

    private static final Logger loggerEncrypt = LoggerFactory.getLogger("encryptUtilsLogger");

    private static final Base64 base64 = new Base64();
    /**
     * Length at which a repeated, ascending or descending run is rejected: three characters in a
     * row.
     */
    private static final int sequenceCount = 3;//连续相同、递增、递减
    /**
     * Minimum number of character categories the one-argument ruler requires.
     */
    private static final int crossCount = 2;
    /**
     * sSource and sTarget are read position by position: the character at index i of sSource is
     * written as the character at index i of sTarget.
     */
    private static final String sSource = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final String sTarget = "012WXhi73ABCDEYZabcdOPQRSTopqrjklmn56stu4UVefgFGHIJKLMN89vwxyz";


    /**
     * Builds the result one character at a time. Characters absent from source pass through
     * unchanged, e.g. with source "abc" and target "xyz", "a-c" becomes "x-z". Null text throws
     * NullPointerException.
     */
    public static String encoder(String encodeText, String source, String target) {
        String response = "";
        for (int i = 0;i < encodeText.length(); i++) {
            String indexChr = encodeText.substring(i,i + 1);
            Integer indexPos = source.indexOf(indexChr);
            if(indexPos < 0) {
                response = response.concat(indexChr);
            }else {
                response = response.concat(target.substring(indexPos,indexPos + 1));
            }
        }
        return response;
    }

    /**
     * Inverse of encoder: it looks each character up in target and writes the source character at
     * that index. This restores the input only if target has no repeated characters.
     */
    public static String decoder(String encodedText, String source, String target) {
        String response = "";
        for (int i = 0;i < encodedText.length(); i++) {
            String indexChr = encodedText.substring(i,i + 1);
            Integer indexPos = target.indexOf(indexChr);
            if(indexPos < 0) {
                response = response.concat(indexChr);
            }else {
                response = response.concat(source.substring(indexPos,indexPos + 1));
            }
        }
        return response;
    }

    /**
     * 按照默认规则编码
     * @param source
     * @return
     */
    public static String encoder(String source) {
        String encodedText = "";
        try {
            // Base64 output uses letters, digits, '+', '/' and '='; the last three are not in
            // sSource, so they pass through the substitution unchanged.
            byte[] textByte = source.getBytes("UTF-8");
            encodedText = base64.encodeToString(textByte);
        }catch (UnsupportedEncodingException uee) {
            // Fallback: the raw text is stored behind the marker prefix so that decoder can spot
            // it and skip Base64.
            encodedText = String.format("*#06#_%1$s", source);
        }
        return encoder(encodedText, sSource, sTarget);
    }

    /**
     * 按照默认规则解码
     * @param source
     * @return
     * @throws UnsupportedEncodingException
     */
    public static String decoder(String source) throws UnsupportedEncodingException {
        // The substitution must be undone before the prefix test, because the digits of the marker
        // were themselves substituted by the encoder.
        String encodedText = decoder(source, sSource, sTarget);
        if(encodedText.startsWith("*#06#_")) {
            return encodedText.substring(6);
        }else {
            // Otherwise the text is read as Base64 and turned back into a UTF-8 string.
            byte[] textByte = base64.decode(encodedText);
            return new String(textByte, "UTF-8");
        }
    }

    /**
     * 密码组成校验
     * @param source
     * @return
     * @throws Exception
     */
    public static boolean ruler(String source) throws Exception {
        // Null or empty input passes; callers must enforce the presence of a password themselves.
        if (StringUtils.isEmpty(source)) {return true;}
        // Keyboard rows hold only lower-case letters, so upper-case input is never seen as a
        // keyboard run.
        List<String> ruleList = Arrays.asList("ABCDEFGHIJKLMNOPQRSTUVWXYZ", "abcdefghijklmnopqrstuvwxyz", "0123456789", "qwertyuiopasdfghjklzxcvbnm", "qazwsxedcrfvtgbyhnujmikolp", "!@#$%^&*()-=_+,./<>?;:{}[]");
        List<String> tagList = Arrays.asList("连续大写字符", "连续小写字符", "连续数字", "键盘横向连续字符", "键盘纵向连续字符", "键盘连续特殊字符");
        Map<Integer, Boolean> crossMap = new HashMap<>();
        // Each sequence is scanned separately, with fresh counters and lastPos. For each character
        // the code records whether the sequence contains it and compares its position with that of
        // the previous character.
        for (int i = 0; i < ruleList.size(); i++) {
            crossMap.put(i, false);
            String ruleText = ruleList.get(i);
            String tagName = tagList.get(i);
            Integer lastPos = -1;
            AtomicInteger increasingRun = new AtomicInteger(0);
            AtomicInteger decreasingRun = new AtomicInteger(0);
            AtomicInteger repeatingRun = new AtomicInteger(0);
            for (int j = 0;j < source.length(); j++) {
                String indexChr = source.substring(j,j + 1);
                Integer indexPos = ruleText.indexOf(indexChr);
                if(indexPos >= 0) {
                    crossMap.put(i, true);
                }
                // A character outside the sequence, or the first one found in it, resets all three
                // runs to 1. Because lastPos becomes -1, the next character also starts afresh.
                if(lastPos < 0 || indexPos < 0) {
                    lastPos = indexPos;
                    increasingRun.addAndGet(-increasingRun.get() + 1);
                    decreasingRun.addAndGet(-decreasingRun.get() + 1);
                    repeatingRun.addAndGet(-repeatingRun.get() + 1);
                }else {
                    // Extending one kind of run resets the other two to 0 rather than 1. Example
                    // for "qwe" on the horizontal keyboard row: positions 0, 1 and 2 give
                    // increasing runs 1, 2 and 3, and the third character throws.
                    if(lastPos.equals(indexPos)) {
                        repeatingRun.incrementAndGet();
                        increasingRun.addAndGet(-increasingRun.get());
                        decreasingRun.addAndGet(-decreasingRun.get());
                        lastPos = indexPos;
                    }else if(lastPos.equals(indexPos - 1)) {
                        increasingRun.incrementAndGet();
                        decreasingRun.addAndGet(-decreasingRun.get());
                        repeatingRun.addAndGet(-repeatingRun.get());
                        lastPos = indexPos;
                    }else if(lastPos.equals(indexPos + 1)) {
                        decreasingRun.incrementAndGet();
                        increasingRun.addAndGet(-increasingRun.get());
                        repeatingRun.addAndGet(-repeatingRun.get());
                        lastPos = indexPos;
                    }else {
                        increasingRun.addAndGet(-increasingRun.get() + 1);
                        decreasingRun.addAndGet(-decreasingRun.get() + 1);
                        repeatingRun.addAndGet(-repeatingRun.get() + 1);
                        lastPos = indexPos;
                    }
                }
                if(increasingRun.get() >= sequenceCount || decreasingRun.get() >= sequenceCount || repeatingRun.get() >= sequenceCount) {
                    throw new Exception(String.format("校验规则:%1$s 连续增加:%2$d 连续减少:%3$d 连续重复:%4$d",tagName,increasingRun.get(),decreasingRun.get(),repeatingRun.get()));
                }
            }
        }
        // Counts the categories present, leaving out the two keyboard rows (keys 3 and 4). "a1b2"
        // has lower case and digits, so the count is 2 and the check passes; "abd" has only lower
        // case, so it fails.
        final AtomicInteger crossInteger = new AtomicInteger(0);
        crossMap.forEach((key,value) -> {
            if(key != 3 && key != 4 && value) {
                crossInteger.getAndIncrement();
            }
        });
        if(crossInteger.get() < crossCount) {
            throw new Exception("校验规则:不满足同时包含(大写、小写、数字、特殊字符)");
        }
        return true;
    }

    /**
     * 密码组成校验
     * @param source
     * @return
     * @throws Exception
     */
    public static boolean ruler(String source,String lang) throws Exception {
        // Null or empty passes before the length check; anything shorter than 8 characters throws
        // a message looked up under key EncryptUtils50005 in the caller's language.
        if (StringUtils.isEmpty(source)) {return true;}
        loggerEncrypt.debug("ruler lang:{}", lang);
        if(source.length() < 8) {
            loggerEncrypt.debug("ruler Exception:{}", "EncryptUtils50005");
            String message= MessageSourceHelper.getMessageWithDefault("EncryptUtils50005","校验规则:密码长度要求最少8位",lang);
            throw new Exception(message);
        }
        // Upper and lower case share one sequence, so "aA" sits at positions 0 and 26 and is
        // neither a repeat nor adjacent.
        List<String> ruleList = Arrays.asList("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz", "0123456789", "!@#$%^&*()-=_+,./<>?;:{}[]");
        List<String> tagList = Arrays.asList(MessageSourceHelper.getMessageWithDefault("EncryptUtils50006","重覆字母",lang), MessageSourceHelper.getMessageWithDefault("EncryptUtils50007","重覆數字",lang), MessageSourceHelper.getMessageWithDefault("EncryptUtils50008","重覆符號",lang));
        Map<Integer, Boolean> crossMap = new HashMap<>();
        for (int i = 0; i < ruleList.size(); i++) {
            crossMap.put(i, false);
            String ruleText = ruleList.get(i);
            String tagName = tagList.get(i);
            Integer lastPos = -1;
            AtomicInteger increasingRun = new AtomicInteger(0);
            AtomicInteger decreasingRun = new AtomicInteger(0);
            AtomicInteger repeatingRun = new AtomicInteger(0);
            for (int j = 0;j < source.length(); j++) {
                String indexChr = source.substring(j,j + 1);
                Integer indexPos = ruleText.indexOf(indexChr);
                if(indexPos >= 0) {
                    crossMap.put(i, true);
                }
                if(lastPos < 0 || indexPos < 0) {
                    lastPos = indexPos;
                    increasingRun.addAndGet(-increasingRun.get() + 1);
                    decreasingRun.addAndGet(-decreasingRun.get() + 1);
                    repeatingRun.addAndGet(-repeatingRun.get() + 1);
                }else {
                    if(lastPos.equals(indexPos)) {
                        repeatingRun.incrementAndGet();
                        increasingRun.addAndGet(-increasingRun.get());
                        decreasingRun.addAndGet(-decreasingRun.get());
                        lastPos = indexPos;
                    }else if(lastPos.equals(indexPos - 1)) {
                        increasingRun.incrementAndGet();
                        decreasingRun.addAndGet(-decreasingRun.get());
                        repeatingRun.addAndGet(-repeatingRun.get());
                        lastPos = indexPos;
                    }else if(lastPos.equals(indexPos + 1)) {
                        decreasingRun.incrementAndGet();
                        increasingRun.addAndGet(-increasingRun.get());
                        repeatingRun.addAndGet(-repeatingRun.get());
                        lastPos = indexPos;
                    }else {
                        increasingRun.addAndGet(-increasingRun.get() + 1);
                        decreasingRun.addAndGet(-decreasingRun.get() + 1);
                        repeatingRun.addAndGet(-repeatingRun.get() + 1);
                        lastPos = indexPos;
                    }
                }
                // Only repeats are rejected here; ascending and descending runs are counted but
                // never checked. "aaa" throws with the letter tag and count 3. "Passw0rd!" passes,
                // since its "ss" is a run of only 2.
                if(repeatingRun.get() >= sequenceCount) {
                    String message= MessageSourceHelper.getMessageWithDefault("EncryptUtils50009","新密碼不能使用多於: {1} 個 {0}",lang,tagName,repeatingRun.get());
                    throw new Exception(message);
                }
            }
        }
        final AtomicInteger crossInteger = new AtomicInteger(0);
        crossMap.forEach((key,value) -> {
            if(value) {
                crossInteger.getAndIncrement();
            }
        });
        // All three categories (letters, digits, symbols) must appear, e.g. "Passw0rd!" has each
        // of them.
        if(crossInteger.get() < 3) {
            String message= MessageSourceHelper.getMessageWithDefault("EncryptUtils50010","校验规则:不满足同时包含(字母、数字、特殊字符)",lang);
            throw new Exception(message);
        }
        return true;
    }
}
