/*
 * Builds the logical backup template as a chain of four tasks: check that data backup is ready,
 * create the backup user, start data backup, then start log backup. The nodes are joined only by
 * edges, with no separate addNode calls, so each of them enters the template through an edge. The
 * template takes the shared BACKUP_TASK label from the base class.
 */
package com.veldevel.ocp.backup.internal.task.template;

import com.veldevel.ocp.backup.internal.task.schedule.CheckDataBackupReadyTask;
import com.veldevel.ocp.backup.internal.task.schedule.CreateBackupUserTask;
import com.veldevel.ocp.backup.internal.task.schedule.StartDataBackupTask;
import com.veldevel.ocp.backup.internal.task.schedule.StartLogBackupTask;
import com.veldevel.ocp.core.task.runtime.Node;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;

public class BackupScheduleLogicalTemplateFactory extends BackupScheduleAbstractBackupTemplateFactory {

    public final static String NAME = "BackupScheduleLogicalTemplateFactory";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Template getTemplate() {
        Node checkBackupReadyNode = new Node(new CheckDataBackupReadyTask());
        Node createUserNode = new Node(new CreateBackupUserTask());
        Node dataBackupTaskNode = new Node(new StartDataBackupTask());
        Node logBackupTaskNode = new Node(new StartLogBackupTask());
        TemplateBuilder templateBuilder = new TemplateBuilder();
        // Each edge links a node to the next one, so the four form a single chain in the order of
        // the addEdge calls, and creating the user sits between the readiness check and the data
        // backup.
        return templateBuilder.name(BACKUP_TASK)
                .addEdge(checkBackupReadyNode, createUserNode)
                .addEdge(createUserNode, dataBackupTaskNode)
                .addEdge(dataBackupTaskNode, logBackupTaskNode)
                .build();
    }
}
