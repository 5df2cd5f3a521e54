/*
 * Shared base for backup template factories, holding the display names for plain and secondary
 * backup templates and their scheduled forms. Subclasses still implement getName and getTemplate,
 * and pick one of these names for the template they build.
 */
package com.veldevel.ocp.backup.internal.task.template;

import com.veldevel.ocp.core.task.schedule.StaticTemplateFactory;

public abstract class BackupScheduleAbstractBackupTemplateFactory implements StaticTemplateFactory {

    public static final String BACKUP_SCHEDULE_TASK = "Start the backup task on schedule";
    public static final String BACKUP_TASK = "Start the task of backup";
    public static final String SECONDARY_BACKUP_SCHEDULE_TASK = "Start the secondary backup task on schedule";
    public static final String SECONDARY_BACKUP_TASK = "Start the secondary backup task";
    public static final String SECONDARY_BACKUP_CLEAN_SCHEDULE_TASK =
            "Start the secondary backup clean task on schedule";
}
