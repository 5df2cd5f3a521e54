/*
 * Builds a one-node task template that runs a BackupCollectSizeTask, which collects the size of
 * backup files. Unlike the other one-node factories, both of its labels are public. getName
 * returns NAME for lookup, and each getTemplate call creates a new task instance.
 */
package com.veldevel.ocp.backup.internal.task.template;

import com.veldevel.ocp.backup.internal.task.BackupCollectSizeTask;
import com.veldevel.ocp.core.task.runtime.Node;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.task.schedule.StaticTemplateFactory;

public class BackupScheduleCollectTemplateFactory implements StaticTemplateFactory {

    public final static String NAME = "BackupScheduleCollectTemplateFactory";
    public final static String BACKUP_COLLECT_TASK = "Collect backup files size";
    /**
     * Label of the scheduled form of the collection job; getTemplate itself only uses
     * BACKUP_COLLECT_TASK.
     */
    public final static String BACKUP_COLLECT_SCHEDULE_TASK = "Collect backup files size on schedule";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Template getTemplate() {
        Node collectTask = new Node(new BackupCollectSizeTask());
        TemplateBuilder templateBuilder = new TemplateBuilder();
        return templateBuilder.name(BACKUP_COLLECT_TASK)
                .addNode(collectTask)
                .build();
    }
}
