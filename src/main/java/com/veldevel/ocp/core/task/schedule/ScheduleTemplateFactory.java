package com.veldevel.ocp.core.task.schedule;

import com.veldevel.ocp.core.task.common.Argument;

/**
 * A template the engine fires on its own at a fixed interval, with no stored definition. It is fired
 * only when ready says so and, when singleton, only while no instance of it is running.
 */
public interface ScheduleTemplateFactory extends StaticTemplateFactory {

    /**
     * The context each fired instance starts with.
     */
    Argument getArgument();

    boolean ready();

    boolean isSingleton();
}
