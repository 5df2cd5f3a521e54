package com.veldevel.ocp.core.task.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The string key-value context a task instance hands from step to step: what one step puts, the next
 * one reads. It is stored in metadb as a JSON object of its entries.
 */
public class Context {

    private final Map<String, String> parameters;

    public Context() {
        this.parameters = new LinkedHashMap<>();
    }

    @JsonCreator
    public Context(Map<String, String> parameters) {
        this.parameters = parameters == null ? new LinkedHashMap<>() : new LinkedHashMap<>(parameters);
    }

    public String get(String key) {
        return parameters.get(key);
    }

    public String get(ContextKey key) {
        return parameters.get(key.getValue());
    }

    /**
     * The value of the key parsed as a Long; null when the key is absent or blank.
     */
    public Long getLong(ContextKey key) {
        String value = get(key);
        return value == null || value.isBlank() ? null : Long.valueOf(value.trim());
    }

    public void put(String key, String value) {
        parameters.put(key, value);
    }

    public void put(ContextKey key, String value) {
        parameters.put(key.getValue(), value);
    }

    public boolean contains(ContextKey key) {
        return parameters.containsKey(key.getValue());
    }

    public void remove(ContextKey key) {
        parameters.remove(key.getValue());
    }

    /**
     * The entries themselves, which is also the JSON form of the context.
     */
    @JsonValue
    public Map<String, String> getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        return parameters.toString();
    }
}
