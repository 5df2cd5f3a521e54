/*
 * Builds the full physical backup template as nine tasks chained with andThen and run in call
 * order. Log backup starts first and is stopped near the end. In between, the chain starts cluster
 * compaction, checks readiness, starts data backup and waits for it to succeed. It then waits for
 * a log backup checkpoint and backs up the TDE key. The data set size is calculated last.
 */
package com.veldevel.ocp.backup.internal.task.template;

import com.veldevel.ocp.backup.internal.task.schedule.CalculateDataSetSizeTask;
import com.veldevel.ocp.backup.internal.task.schedule.CheckDataBackupReadyTask;
import com.veldevel.ocp.backup.internal.task.schedule.StartClusterCompactTask;
import com.veldevel.ocp.backup.internal.task.schedule.StartDataBackupTask;
import com.veldevel.ocp.backup.internal.task.schedule.StartLogBackupTask;
import com.veldevel.ocp.backup.internal.task.schedule.StartTDEKeyBackupTask;
import com.veldevel.ocp.backup.internal.task.schedule.StopLogBackupTask;
import com.veldevel.ocp.backup.internal.task.schedule.WaitDataBackupSuccessTask;
import com.veldevel.ocp.backup.internal.task.schedule.WaitLogBackupCheckpointTask;
import com.veldevel.ocp.core.task.runtime.Node;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;

public class BackupSchedulePhysicalTemplateFactory extends BackupScheduleAbstractBackupTemplateFactory {

    public final static String NAME = "BackupSchedulePhysicalTemplateFactory";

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
        Node waitBackupTask = new Node(new WaitDataBackupSuccessTask());
        // These three steps come after the data backup succeeds: the chain waits for a log backup
        // checkpoint, backs up the TDE key, and only then stops the log backup that the first step
        // started.
        Node waitLogBackupCheckpointTask = new Node(new WaitLogBackupCheckpointTask());
        Node startTdeKeyBackupTask = new Node(new StartTDEKeyBackupTask());
        Node stopLogBackupTask = new Node(new StopLogBackupTask());
        // Size calculation is the last node, after log backup has been stopped.
        Node calculateSizeTask = new Node(new CalculateDataSetSizeTask());
        // Reordering these andThen calls changes the run order, since the chain follows the call
        // order, for example putting stopLogBackupTask before the checkpoint wait.
        return new TemplateBuilder().name(BACKUP_TASK)
                .andThen(logBackupTask)
                .andThen(clusterCompactTask)
                .andThen(checkDataBackupTask)
                .andThen(dataBackupTask)
                .andThen(waitBackupTask)
                .andThen(waitLogBackupCheckpointTask)
                .andThen(startTdeKeyBackupTask)
                .andThen(stopLogBackupTask)
                .andThen(calculateSizeTask)
                .build();
    }
}
