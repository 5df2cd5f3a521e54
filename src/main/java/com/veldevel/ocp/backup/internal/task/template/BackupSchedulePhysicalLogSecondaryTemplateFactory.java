/*
 * Builds a one-node template that runs a StartLogSecondaryBackupTask. It uses the
 * SECONDARY_BACKUP_TASK label, unlike the data-with-secondary factory, which keeps the plain
 * BACKUP_TASK label.
 */
package com.veldevel.ocp.backup.internal.task.template;

import com.veldevel.ocp.backup.internal.task.schedule.StartLogSecondaryBackupTask;
import com.veldevel.ocp.core.task.runtime.Node;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;

public class BackupSchedulePhysicalLogSecondaryTemplateFactory extends BackupScheduleAbstractBackupTemplateFactory {

    public final static String NAME = "BackupSchedulePhysicalLogSecondaryTemplateFactory";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Template getTemplate() {
        // A new task instance is created on each call, so separate templates share no task object.
        Node logSecondaryBackupTask = new Node(new StartLogSecondaryBackupTask());
        return new TemplateBuilder().name(SECONDARY_BACKUP_TASK)
                .andThen(logSecondaryBackupTask)
                .build();
    }

}
