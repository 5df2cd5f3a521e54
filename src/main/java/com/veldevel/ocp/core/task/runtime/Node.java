package com.veldevel.ocp.core.task.runtime;

import org.apache.commons.lang3.Validate;

import lombok.Getter;

/**
 * A step of a template: the step class to run and the name shown for it, which defaults to the step's
 * own name.
 */
@Getter
public class Node {

    private final String name;
    private final Subtask subtask;

    public Node(Subtask subtask) {
        this(null, subtask);
    }

    public Node(String name, Subtask subtask) {
        Validate.notNull(subtask, "subtask must not be null");
        this.subtask = subtask;
        this.name = name != null ? name : subtask.getName();
    }
}
