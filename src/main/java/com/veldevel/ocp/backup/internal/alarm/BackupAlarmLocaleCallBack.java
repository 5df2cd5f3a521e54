/*
 * Builds a BackupAlarm from an OcpAlarm by taking its display name from the alarm's labels, using
 * one branch per locale that LocaleDetector can choose. Each branch passes
 * AlarmI18nLabelHelper.getAnyLabel a set of label keys for its locale and returns null instead of
 * an alarm when no non-empty name comes back.
 */
package com.veldevel.ocp.backup.internal.alarm;

import com.veldevel.ocp.alarm.helper.AlarmI18nLabelHelper;
import com.veldevel.ocp.alarm.helper.LocaleDetector;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.backup.model.BackupAlarm;
import com.veldevel.ocp.common.util.StringUtils;

import org.springframework.stereotype.Service;

@Service
public class BackupAlarmLocaleCallBack implements LocaleDetector.LocaleCallBack<OcpAlarm, BackupAlarm> {

    @Override
    public BackupAlarm onCH(OcpAlarm alarm) {
        String name = AlarmI18nLabelHelper.getAnyLabel(alarm.getLabels(),
                new String[] {"alarm_name_zh_cn", "alarm_name_1"});
        // A null or empty name gives null rather than an alarm with a blank name, so callers of
        // every branch must handle null.
        return StringUtils.isNotEmpty(name) ? new BackupAlarm(alarm, name) : null;
    }

    @Override
    public BackupAlarm onUS(OcpAlarm alarm) {
        String name = AlarmI18nLabelHelper.getAnyLabel(alarm.getLabels(),
                new String[] {"alarm_name_en_us", "alarm_name_2"});
        return StringUtils.isNotEmpty(name) ? new BackupAlarm(alarm, name) : null;
    }

    @Override
    public BackupAlarm onTW(OcpAlarm alarm) {
        String name = AlarmI18nLabelHelper.getAnyLabel(alarm.getLabels(),
                new String[] {"alarm_name_zh_tw", "alarm_name_3"});
        return StringUtils.isNotEmpty(name) ? new BackupAlarm(alarm, name) : null;
    }

    /**
     * The Japanese key list also includes the two English keys that onUS and onUnknown use.
     */
    @Override
    public BackupAlarm onJP(OcpAlarm alarm) {
        String name = AlarmI18nLabelHelper.getAnyLabel(alarm.getLabels(),
                new String[] {"alarm_name_ja_jp", "alarm_name_en_us", "alarm_name_2"});
        return StringUtils.isNotEmpty(name) ? new BackupAlarm(alarm, name) : null;
    }

    @Override
    public BackupAlarm onUnknown(OcpAlarm alarm) {
        String name = AlarmI18nLabelHelper.getAnyLabel(alarm.getLabels(),
                new String[] {"alarm_name_en_us", "alarm_name_2"});
        return StringUtils.isNotEmpty(name) ? new BackupAlarm(alarm, name) : null;
    }

}
