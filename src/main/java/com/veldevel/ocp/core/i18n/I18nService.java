package com.veldevel.ocp.core.i18n;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.lang3.Validate;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

/**
 * Resolves the message of an error code for a locale from the {@code i18n/ErrorMessages} resource bundle,
 * filling in its arguments with {@link MessageFormat}.
 */
@Service
public class I18nService {

    private static final String BUNDLE = "i18n/ErrorMessages";

    /**
     * The message of the code for the current locale (the request's, else the default).
     */
    public String getLocalizedMessage(ErrorCode errorCode, Object[] args) {
        return getLocalizedMessage(errorCode, args, LocaleContextHolder.getLocale());
    }

    public String getLocalizedMessage(ErrorCode errorCode, Object[] args, Locale locale) {
        return format(errorCode, args, locale);
    }

    /**
     * Formats the code's message. A code without a message yields the code followed by its arguments;
     * numbers are formatted plainly (ids without grouping separators).
     */
    public static String format(ErrorCode errorCode, Object[] args, Locale locale) {
        Validate.notNull(errorCode, "errorCode must not be null");
        Locale target = locale == null ? Locale.ROOT : locale;
        Object[] plainArgs = args == null ? new Object[0]
                : Arrays.stream(args).map(arg -> arg instanceof Number ? arg.toString() : arg).toArray();
        String pattern;
        try {
            pattern = ResourceBundle.getBundle(BUNDLE, target,
                    ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES))
                    .getString(errorCode.getKey());
        } catch (MissingResourceException e) {
            return errorCode.getCode() + (plainArgs.length == 0 ? "" : " " + Arrays.toString(plainArgs));
        }
        return new MessageFormat(pattern, target).format(plainArgs);
    }
}
