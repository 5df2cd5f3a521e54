-- Alarms (OcpAlarmService, IOcpAlarmSearchService). target names what the alarm is about (see
-- AlarmTargetHelper); labels is a JSON object of the alarm's labels. An alarm stays ACTIVE while it
-- keeps being raised (last_active_at) and becomes RESOLVED, with resolved_at, once it is not.
CREATE TABLE IF NOT EXISTS ocp_alarm (
  id BIGINT NOT NULL AUTO_INCREMENT,
  app_type VARCHAR(32) NOT NULL,
  scope VARCHAR(32) NOT NULL,
  alarm_type VARCHAR(128) NOT NULL,
  target TEXT NOT NULL,
  status VARCHAR(16) NOT NULL,
  labels TEXT NOT NULL,
  active_at DATETIME(3) NOT NULL,
  last_active_at DATETIME(3) NOT NULL,
  resolved_at DATETIME(3) NULL,
  PRIMARY KEY (id),
  KEY idx_ocp_alarm_status (status, app_type, scope, alarm_type)
) DEFAULT CHARSET = utf8mb4;

-- Alarm types: the app type and scope of their alarms and their names per language, which an
-- alarm gets as the labels alarm_name_zh_cn, alarm_name_en_us and alarm_name_zh_tw.
CREATE TABLE IF NOT EXISTS ocp_alarm_type (
  alarm_type VARCHAR(128) NOT NULL,
  app_type VARCHAR(32) NOT NULL,
  scope VARCHAR(32) NOT NULL,
  name_zh_cn VARCHAR(256) NULL,
  name_en_us VARCHAR(256) NULL,
  name_zh_tw VARCHAR(256) NULL,
  PRIMARY KEY (alarm_type)
) DEFAULT CHARSET = utf8mb4;

-- The backup alarm types (BackupAlarmType).
INSERT IGNORE INTO ocp_alarm_type (alarm_type, app_type, scope, name_zh_cn, name_en_us, name_zh_tw) VALUES
  ('base_backup_fail', 'OCP', 'BACKUP', '数据备份失败', 'Data backup failed', '數據備份失敗'),
  ('base_backup_too_long_time_no_one_success_task', 'OCP', 'BACKUP', '数据备份长时间未成功',
   'No successful data backup for too long', '數據備份長時間未成功'),
  ('base_backup_timeout', 'OCP', 'BACKUP', '数据备份超时', 'Data backup timed out', '數據備份逾時'),
  ('inc_backup_delay', 'OCP', 'BACKUP', '日志备份延迟', 'Log backup delayed', '日誌備份延遲'),
  ('base_secondary_backup_fail', 'OCP', 'BACKUP', '数据二级备份失败', 'Secondary data backup failed',
   '數據二級備份失敗'),
  ('backup_process_dead', 'OCP', 'BACKUP', '备份进程离线', 'Backup process is offline', '備份進程離線'),
  ('backup_storage_capacity_over_threshold', 'OCP', 'BACKUP', '备份存储容量超过阈值',
   'Backup storage usage over threshold', '備份儲存容量超過閾值');
