/*
 * Subtask that runs backup alarm detection in one call and passes the context through unchanged.
 * It has nothing to roll back or cancel.
 */
package com.veldevel.ocp.backup.internal.task;

import com.veldevel.ocp.backup.internal.alarm.BackupAlarmService;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AlarmTask implements Subtask {
    /**
     * Looked up from the bean container when the task object is constructed, not injected.
     */
    private BackupAlarmService backupAlarmService = BeanUtils.getBean(BackupAlarmService.class);

    @Override
    public String getName() {
        return "Detect alarms of backup";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public void cancel() {

    }

    /**
     * Reads nothing from the context and returns the same instance. Any exception from detection
     * propagates to the task runtime.
     */
    @Override
    public Context run(Context c) {
        backupAlarmService.detectBackupAlarms();
        return c;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }
}
