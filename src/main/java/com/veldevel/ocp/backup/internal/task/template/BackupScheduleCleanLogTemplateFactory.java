/*
 * Builds a one-node task template that runs a CleanLogTask to clean expired log files. The
 * template is labelled with the private BACKUP_TASK, and only NAME and the scheduled label are
 * visible outside. Each call creates a new node and task.
 */
package com.veldevel.ocp.backup.internal.task.template;

import com.veldevel.ocp.backup.internal.task.CleanLogTask;
import com.veldevel.ocp.core.task.runtime.Node;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.task.schedule.StaticTemplateFactory;

public class BackupScheduleCleanLogTemplateFactory implements StaticTemplateFactory {

    public final static String NAME = "BackupScheduleCleanLogTemplateFactory";
    private final static String BACKUP_TASK = "Clean expired log files";
    /**
     * Public so that other classes can use the scheduled label, while the plain template label
     * above stays private.
     */
    public final static String BACKUP_SCHEDULE_TASK = "Clean expired log files on schedule";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Template getTemplate() {
        Node cleanTask = new Node(new CleanLogTask());
        TemplateBuilder templateBuilder = new TemplateBuilder();
        return templateBuilder.name(BACKUP_TASK)
                .addNode(cleanTask)
                .build();
    }
}
