package com.veldevel.ocp.backup.model;

import com.veldevel.ocp.alarm.model.OcpAlarm;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A backup alarm with its name in the caller's language.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BackupAlarm {

    private OcpAlarm alarm;

    /**
     * The alarm name taken from the alarm's label for the current locale.
     */
    private String name;
}
