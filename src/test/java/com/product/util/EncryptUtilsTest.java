/*
 * Checks that EncryptUtils' encoder and decoder round trip and that its password rules hold. The
 * decoder test reads the class's private sSource and sTarget tables by reflection. ruler(password)
 * failures are matched on a fragment of the message, while ruler(password, lang) failures are
 * compared whole. Those are checked first against the built-in defaults, then against a
 * StaticMessageSource set into MessageSourceHelper and removed again in finally.
 */
package com.product.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Locale;

import org.junit.Test;
import org.springframework.context.support.StaticMessageSource;

import com.product.language.MessageSourceHelper;

public class EncryptUtilsTest {

    @Test
    public void encodesAndChecksPasswords() throws Exception {
        for (String s : new String[] {"Hello, world 1", "密码测试"}) {
            // The encoded text must differ from the input, and decoding must restore it, Chinese
            // characters included.
            assertNotEquals(s, EncryptUtils.encoder(s));
            assertEquals(s, EncryptUtils.decoder(EncryptUtils.encoder(s)));
        }
        assertTrue(EncryptUtils.ruler("Kp7#mZ2q"));
        assertTrue(EncryptUtils.ruler("Kp10#mZ"));
        assertTrue(EncryptUtils.ruler("Kp7#mZ2q", "en"));
    }

    @Test
    public void decoderCutsTheWholeRawPrefix() throws Exception {
        // Encodes with the class's own tables passed in explicitly. Decoding must then strip the
        // whole "*#06#_" prefix and leave "raw".
        String raw = EncryptUtils.encoder("*#06#_raw", table("sSource"), table("sTarget"));
        assertEquals("raw", EncryptUtils.decoder(raw));
    }

    @Test
    public void rulerRefusesRunsAndSingleClass() {
        // Runs of letters are refused both ascending ("abc") and descending ("cba"), anywhere in
        // the password.
        refused("Xabc1#", "连续小写字符");
        refused("xabc1#Q", "连续小写字符");
        refused("Q9cba#", "连续小写字符");
        refused("Kp777#", "连续数字");
        // Only lowercase letters, with no digit and no special character, fails the mixed-class
        // rule.
        refused("pkmzhtr", "不满足同时包含");
    }

    @Test
    public void rulerWithLangUsesMessagesOrDefaults() throws Exception {
        // Four characters is under the minimum of 8.
        refusedIn("Ab1#", "校验规则:密码长度要求最少8位");
        // Three b's in a row break the repeat rule, wherever they stand.
        refusedIn("1bbb#Axy", "新密碼不能使用多於: 3 個 重覆字母");
        refusedIn("Abbb1#xy", "新密碼不能使用多於: 3 個 重覆字母");
        // No special character, so the mixed-class message is expected.
        refusedIn("Abcdefg12", "校验规则:不满足同时包含(字母、数字、特殊字符)");
        assertTrue(EncryptUtils.ruler("Abcd123#", "en"));
        StaticMessageSource source = new StaticMessageSource();
        source.addMessage("EncryptUtils50005", Locale.ENGLISH, "too short");
        source.addMessage("EncryptUtils50006", Locale.ENGLISH, "letters");
        source.addMessage("EncryptUtils50009", Locale.ENGLISH, "at most {1} {0}");
        // A new helper instance changes the source that the static lookups use. The finally sets
        // it back to null so other tests get defaults.
        new MessageSourceHelper().setMessageSource(source);
        try {
            refusedIn("Ab1#", "too short");
            // The 50009 pattern gets 3 for {1} and the 50006 text, "letters", for {0}.
            refusedIn("1bbb#Axy", "at most 3 letters");
            // None of the messages added here covers this rule, so its default text stays.
            refusedIn("Abcdefg12", "校验规则:不满足同时包含(字母、数字、特殊字符)");
        } finally {
            new MessageSourceHelper().setMessageSource(null);
        }
    }

    /**
     * The fields are static, so get(null) reads them; setAccessible opens them because they are
     * private.
     */
    private static String table(String name) throws Exception {
        Field field = EncryptUtils.class.getDeclaredField(name);
        field.setAccessible(true);
        return (String) field.get(null);
    }

    /**
     * Any Exception counts as a refusal. fail throws AssertionError, which is not an Exception, so
     * a password that passes escapes the catch and fails the test.
     */
    private static void refused(String password, String tag) {
        try {
            EncryptUtils.ruler(password);
            fail(password);
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(tag));
        }
    }

    private static void refusedIn(String password, String message) {
        try {
            EncryptUtils.ruler(password, "en");
            fail(password);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }
}
