/*
 * Builds a one-node task template that runs a SamplingInspectTask on restore tasks. getName
 * returns the lookup key NAME, and the template carries the private BACKUP_TASK label. A new node
 * and task are created on every getTemplate call.
 */
package com.veldevel.ocp.backup.internal.task.template;

import com.veldevel.ocp.backup.internal.task.SamplingInspectTask;
import com.veldevel.ocp.core.task.runtime.Node;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.task.schedule.StaticTemplateFactory;

public class BackupScheduleSamplingInspectTemplateFactory implements StaticTemplateFactory {

    public final static String NAME = "BackupScheduleSamplingInspectTemplateFactory";
    private final static String BACKUP_TASK = "Sampling inspect restore task";
    /**
     * Scheduled label, public for use by other classes; getTemplate uses only the private label
     * above.
     */
    public final static String BACKUP_SCHEDULE_TASK = "Sampling inspect restore task on schedule";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Template getTemplate() {
        Node samplingInspectTask = new Node(new SamplingInspectTask());
        TemplateBuilder templateBuilder = new TemplateBuilder();
        return templateBuilder.name(BACKUP_TASK)
                .addNode(samplingInspectTask)
                .build();
    }
}
