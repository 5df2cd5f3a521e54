package com.veldevel.ocp.core.task.common;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Map;

/**
 * The arguments of a task definition: the context each instance fired from the definition starts with.
 */
public class Argument extends Context {

    public Argument() {
        super();
    }

    @JsonCreator
    public Argument(Map<String, String> parameters) {
        super(parameters);
    }

    /**
     * Copies every entry of the other context into this one; where both hold a key, the other's value
     * wins.
     */
    public void mergeWithOverrideLocalStrategy(Context other) {
        if (other != null) {
            getParameters().putAll(other.getParameters());
        }
    }
}
