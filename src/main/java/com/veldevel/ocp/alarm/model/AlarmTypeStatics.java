package com.veldevel.ocp.alarm.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The number of alarms of one alarm type.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AlarmTypeStatics {

    private String alarmType;

    private Long count;
}
