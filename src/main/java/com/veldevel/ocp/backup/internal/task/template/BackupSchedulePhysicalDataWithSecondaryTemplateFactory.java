/*
 * Builds the physical backup template that ends with a secondary copy of the data backup. Seven
 * tasks are chained with andThen and run in call order: start log backup, start cluster
 * compaction, check readiness, start data backup, wait for its success, calculate data set size,
 * then start the secondary data backup. Compared with BackupSchedulePhysicalTemplateFactory, it
 * drops the log checkpoint wait, the TDE key backup and the stop-log-backup steps, and adds the
 * secondary backup at the end.
 */
package com.veldevel.ocp.backup.internal.task.template;

import com.veldevel.ocp.backup.internal.task.schedule.CalculateDataSetSizeTask;
import com.veldevel.ocp.backup.internal.task.schedule.CheckDataBackupReadyTask;
import com.veldevel.ocp.backup.internal.task.schedule.StartClusterCompactTask;
import com.veldevel.ocp.backup.internal.task.schedule.StartDataBackupTask;
import com.veldevel.ocp.backup.internal.task.schedule.StartDataSecondaryBackupTask;
import com.veldevel.ocp.backup.internal.task.schedule.StartLogBackupTask;
import com.veldevel.ocp.backup.internal.task.schedule.WaitDataBackupSuccessTask;
import com.veldevel.ocp.core.task.runtime.Node;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;

public class BackupSchedulePhysicalDataWithSecondaryTemplateFactory extends
        BackupScheduleAbstractBackupTemplateFactory {

    public final static String NAME = "BackupSchedulePhysicalDataWithSecondaryTemplateFactory";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Template getTemplate() {
        Node logBackupTask = new Node(new StartLogBackupTask());
        Node clusterCompactTask = new Node(new StartClusterCompactTask());
        Node checkDataBackupTask = new Node(new CheckDataBackupReadyTask());
        Node dataBackupTask = new Node(new StartDataBackupTask());
        // The wait step sits between starting the data backup and the later steps, so size
        // calculation and the secondary backup come only after it completes.
        Node waitDataBackupTask = new Node(new WaitDataBackupSuccessTask());
        Node calculateSizeTask = new Node(new CalculateDataSetSizeTask());
        Node dataSecondaryBackupTask = new Node(new StartDataSecondaryBackupTask());
        // It uses the same BACKUP_TASK label as the plain physical template, so the two templates
        // are told apart by their factory NAME, not by their display name.
        return new TemplateBuilder().name(BACKUP_TASK)
                .andThen(logBackupTask)
                .andThen(clusterCompactTask)
                .andThen(checkDataBackupTask)
                .andThen(dataBackupTask)
                .andThen(waitDataBackupTask)
                .andThen(calculateSizeTask)
                .andThen(dataSecondaryBackupTask)
                .build();
    }
}
