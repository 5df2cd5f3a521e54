package com.veldevel.ocp.backup.internal.obsdk.model;

import com.veldevel.ocp.backup.model.LogBackupTask;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.springframework.beans.BeanUtils;

/**
 * A log backup task with the time it was read at, from which its delay is measured, and, for a logical
 * log backup, the tenants it covers.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class LogBackupInnerWrapperTask extends LogBackupTask {

    private OffsetDateTime checkTime;

    /**
     * Comma-separated tenant names of a logical log backup; empty means all tenants.
     */
    private String tenantWhiteList;

    public LogBackupInnerWrapperTask(LogBackupTask task, OffsetDateTime checkTime) {
        BeanUtils.copyProperties(task, this);
        this.checkTime = checkTime;
    }
}
