package com.veldevel.ocp.alarm.helper;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the language-specific labels of an alarm, such as its name per language.
 */
public final class AlarmI18nLabelHelper {

    private AlarmI18nLabelHelper() {}

    /**
     * The first non-empty label of the keys, in key order, or null when none is present.
     */
    public static String getAnyLabel(Map<String, String> labels, String[] keys) {
        if (labels == null || keys == null) {
            return null;
        }
        for (String key : keys) {
            String value = labels.get(key);
            if (StringUtils.isNotEmpty(value)) {
                return value;
            }
        }
        return null;
    }
}
