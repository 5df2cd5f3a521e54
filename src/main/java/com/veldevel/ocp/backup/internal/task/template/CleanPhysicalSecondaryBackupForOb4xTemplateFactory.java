/*
 * Builds a one-node template that runs CleanSecondaryBackupTaskForOb4x. It adds the node with
 * andThen where the other one-node factories use addNode. Its label is
 * SECONDARY_BACKUP_CLEAN_SCHEDULE_TASK, which is the scheduled clean name and not a plain task
 * name.
 */
package com.veldevel.ocp.backup.internal.task.template;

import com.veldevel.ocp.backup.internal.task.CleanSecondaryBackupTaskForOb4x;
import com.veldevel.ocp.core.task.runtime.Node;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;

public class CleanPhysicalSecondaryBackupForOb4xTemplateFactory extends BackupScheduleAbstractBackupTemplateFactory {

    public final static String NAME = "CleanPhysicalSecondaryBackupForOb4xTemplateFactory";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Template getTemplate() {
        // A new task instance is created on each call, so templates never share it.
        Node node = new Node(new CleanSecondaryBackupTaskForOb4x());
        TemplateBuilder templateBuilder = new TemplateBuilder();
        return templateBuilder.name(SECONDARY_BACKUP_CLEAN_SCHEDULE_TASK)
                .andThen(node)
                .build();
    }
}
