/*
 * Holds one condition fragment of a Criteria group together with its bound value, plus three flags
 * that tell the mapper XML which form to render: no value, one value or a list of values. Criteria
 * builds each instance through addCriterion, and exactly one of the three flags is true on every
 * instance.
 */
package com.veldevel.ocp.backup.entity.example;

import java.util.List;

/**
 * One condition: a column with its operator, and no value, one value or a list of values.
 */
public class Criterion {

    private final String condition;

    private final Object value;

    private final boolean noValue;

    private final boolean singleValue;

    private final boolean listValue;

    protected Criterion(String condition) {
        this.condition = condition;
        this.value = null;
        this.noValue = true;
        this.singleValue = false;
        this.listValue = false;
    }

    protected Criterion(String condition, Object value) {
        this.condition = condition;
        this.value = value;
        this.noValue = false;
        // Only a java.util.List counts as a list here; any other object, including an array or a
        // Set, is flagged as a single value.
        this.listValue = value instanceof List;
        this.singleValue = !this.listValue;
    }

    public String getCondition() {
        return condition;
    }

    public Object getValue() {
        return value;
    }

    public boolean isNoValue() {
        return noValue;
    }

    public boolean isSingleValue() {
        return singleValue;
    }

    public boolean isListValue() {
        return listValue;
    }
}
