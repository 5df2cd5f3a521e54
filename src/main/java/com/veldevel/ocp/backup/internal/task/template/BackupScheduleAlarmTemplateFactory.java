/*
 * Builds a one-node task template that runs an AlarmTask, found through NAME. Each call to
 * getTemplate creates a new node and a new AlarmTask, so templates built from separate calls share
 * no task object.
 */
package com.veldevel.ocp.backup.internal.task.template;

import com.veldevel.ocp.backup.internal.task.AlarmTask;
import com.veldevel.ocp.core.task.runtime.Node;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.task.schedule.StaticTemplateFactory;

public class BackupScheduleAlarmTemplateFactory implements StaticTemplateFactory {

    public final static String NAME = "BackupScheduleAlarmTemplateFactory";
    /**
     * Display name given to the built template; the scheduled name below is public so other
     * classes can refer to it.
     */
    private final static String BACKUP_TASK = "Detect alarms";
    public final static String BACKUP_SCHEDULE_TASK = "Detect alarms on schedule";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Template getTemplate() {
        Node alarmTask = new Node(new AlarmTask());
        TemplateBuilder templateBuilder = new TemplateBuilder();
        return templateBuilder.name(BACKUP_TASK)
                .addNode(alarmTask)
                .build();
    }
}
