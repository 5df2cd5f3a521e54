package com.veldevel.ocp.alarm.helper;

import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Hands a value to the callback method for a locale's language: simplified Chinese, US English
 * (any English), traditional Chinese (the Hant script, or Taiwan, Hong Kong or Macao when no
 * script is given), Japanese, or unknown for every other and a null locale.
 */
public final class LocaleDetector {

    private static final Set<String> TRADITIONAL_COUNTRIES = Set.of("TW", "HK", "MO");

    private LocaleDetector() {}

    /**
     * What to do with a value in each supported language.
     *
     * @param <T> the value's type
     * @param <R> the result's type
     */
    public interface LocaleCallBack<T, R> {

        R onCH(T value);

        R onUS(T value);

        R onTW(T value);

        R onJP(T value);

        R onUnknown(T value);
    }

    public static <T, R> R detect(Locale locale, T value, LocaleCallBack<T, R> callBack) {
        if (locale == null) {
            return callBack.onUnknown(value);
        }
        switch (locale.getLanguage()) {
            case "zh":
                boolean traditional = StringUtils.isEmpty(locale.getScript())
                        ? TRADITIONAL_COUNTRIES.contains(locale.getCountry())
                        : "Hant".equals(locale.getScript());
                return traditional ? callBack.onTW(value) : callBack.onCH(value);
            case "en":
                return callBack.onUS(value);
            case "ja":
                return callBack.onJP(value);
            default:
                return callBack.onUnknown(value);
        }
    }
}
