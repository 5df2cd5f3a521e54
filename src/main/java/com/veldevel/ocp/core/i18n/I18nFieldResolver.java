package com.veldevel.ocp.core.i18n;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

/**
 * Resolves a translatable field (such as a description) by its i18n key from the application's message
 * source, falling back to the field's own text when the key is blank or has no message.
 */
@Component
public class I18nFieldResolver {

    @Autowired
    private MessageSource messageSource;

    public String resolve(String i18nKey, Locale locale, String defaultValue) {
        if (StringUtils.isBlank(i18nKey)) {
            return defaultValue;
        }
        return messageSource.getMessage(i18nKey, null, defaultValue, locale == null ? Locale.ROOT : locale);
    }
}
