package com.product.language;

import java.text.MessageFormat;

import org.springframework.context.MessageSource;
import org.springframework.util.StringUtils;

/**
 * Looks up messages for the locale that a language tag names ("en", "zh_CN"), falling back to a
 * default text formatted with the arguments.
 */
public class MessageSourceHelper {

    private static MessageSource messageSource;

    public void setMessageSource(MessageSource messageSource) {
        MessageSourceHelper.messageSource = messageSource;
    }

    public static String getMessageWithDefault(String code, String defaultMessage, String lang, Object... args) {
        String message = MessageFormat.format(defaultMessage, args);
        if (messageSource == null) {
            return message;
        }
        return messageSource.getMessage(code, args, message, StringUtils.parseLocaleString(lang == null ? "" : lang));
    }
}
