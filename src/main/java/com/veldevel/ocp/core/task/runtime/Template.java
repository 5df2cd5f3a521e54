package com.veldevel.ocp.core.task.runtime;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A named list of steps, run in order by a task instance; built with TemplateBuilder.
 */
@Getter
@AllArgsConstructor
public class Template {
    private final String name;
    private final List<Node> nodes;
}
