/*
 * Builds a one-node task template that runs a CleanDataTask to clean expired data files. getName
 * returns the lookup key NAME, while the template itself is labelled with BACKUP_TASK; every
 * getTemplate call builds a new task instance.
 */
package com.veldevel.ocp.backup.internal.task.template;

import com.veldevel.ocp.backup.internal.task.CleanDataTask;
import com.veldevel.ocp.core.task.runtime.Node;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.task.schedule.StaticTemplateFactory;

public class BackupScheduleCleanDataTemplateFactory implements StaticTemplateFactory {

    public final static String NAME = "BackupScheduleCleanDataTemplateFactory";
    public final static String BACKUP_TASK = "Clean expired data files";
    /**
     * Display name of the scheduled form of this job; it is not used inside this class.
     */
    public final static String BACKUP_SCHEDULE_TASK = "Clean expired data files on schedule";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Template getTemplate() {
        Node cleanTask = new Node(new CleanDataTask());
        TemplateBuilder templateBuilder = new TemplateBuilder();
        return templateBuilder.name(BACKUP_TASK)
                .addNode(cleanTask)
                .build();
    }
}
