package com.veldevel.ocp.core.task.schedule;

import com.veldevel.ocp.core.task.runtime.Template;

/**
 * Builds the template of a task definition. Task definitions name their template by getName, and the
 * engine finds every implementation on the classpath.
 */
public interface StaticTemplateFactory {

    String getName();

    Template getTemplate();
}
