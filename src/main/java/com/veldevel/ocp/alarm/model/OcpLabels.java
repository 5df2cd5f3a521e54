package com.veldevel.ocp.alarm.model;

import java.util.HashMap;

/**
 * The labels of an alarm, label name to value: what the alarm is about, its details and its names
 * per language.
 */
public class OcpLabels extends HashMap<String, String> {
}
