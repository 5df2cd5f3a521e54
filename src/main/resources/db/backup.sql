-- Backup tables of the metadb (MariaDB). Applied at start; every statement is idempotent.
-- One table per backup entity (com.veldevel.ocp.backup.entity), then the tables of the logical
-- backup agent's meta database that the agent.metadb entities and the agent queries read.

-- A backup strategy row: the backup object (cluster or tenant), its storage and schedule, and the
-- alarm thresholds. type tells a primary strategy from the secondary one linked by secondaryId.
CREATE TABLE IF NOT EXISTS backup_strategy (
  id BIGINT NOT NULL AUTO_INCREMENT,
  cluster_id BIGINT NULL,
  ob_cluster_id BIGINT NULL,
  ob_cluster_name VARCHAR(128) NULL,
  tenant_id BIGINT NULL,
  ob_tenant_id BIGINT NULL,
  ob_tenant_name VARCHAR(128) NULL,
  backup_dimension VARCHAR(32) NULL,
  type VARCHAR(32) NULL,
  backup_mode VARCHAR(32) NULL,
  service_config_name VARCHAR(128) NULL,
  storage_config_json TEXT NULL,
  extension_json TEXT NULL,
  schedule_period_mode VARCHAR(32) NULL,
  is_backup_schedule_enabled TINYINT(1) NULL,
  backup_schedule_trigger_time TIME NULL,
  schedule_date_mode_json TEXT NULL,
  is_log_backup_enabled TINYINT(1) NULL,
  is_clean_data_enabled TINYINT(1) NULL,
  data_retention_days BIGINT NULL,
  clean_schedule_trigger_time TIME NULL,
  schedule_timeout_minutes BIGINT NULL,
  no_successful_data_backup_alarm_days BIGINT NULL,
  lib_ob_log_retention_days BIGINT NULL,
  log_backup_delay_seconds BIGINT NULL,
  secondary_id BIGINT NULL,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (id)
);

-- A saved backup storage row: the data storage (type, url, encrypted access info) with its alarm
-- threshold and, for an independent log storage, the same for logs. version grows by one on each
-- update.
CREATE TABLE IF NOT EXISTS backup_storage (
  id BIGINT NOT NULL AUTO_INCREMENT,
  config_name VARCHAR(128) NULL,
  storage_type VARCHAR(32) NULL,
  storage_url VARCHAR(1024) NULL,
  oss_access_info_json TEXT NULL,
  advanced_config_list_json TEXT NULL,
  custom_backup_range_list_json TEXT NULL,
  alarm_percentage_threshold BIGINT NULL,
  log_storage_mode VARCHAR(32) NULL,
  log_storage_type VARCHAR(32) NULL,
  log_storage_url VARCHAR(1024) NULL,
  log_oss_access_info_json TEXT NULL,
  log_advanced_config_list_json TEXT NULL,
  log_alarm_percentage_threshold BIGINT NULL,
  version BIGINT NULL,
  creator VARCHAR(128) NULL,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (id)
);

-- A data backup set of a cluster or tenant, primary or secondary (backupPurposeType), with its
-- status, times and size.
CREATE TABLE IF NOT EXISTS backup_data_set (
  id BIGINT NOT NULL AUTO_INCREMENT,
  cluster_id BIGINT NULL,
  ob_cluster_id BIGINT NULL,
  tenant_id BIGINT NULL,
  ob_tenant_id BIGINT NULL,
  dimension VARCHAR(32) NULL,
  backup_set_id BIGINT NULL,
  extra_id BIGINT NULL,
  data_version BIGINT NULL,
  trigger_mode VARCHAR(64) NULL,
  backup_mode VARCHAR(32) NULL,
  data_backup_mode VARCHAR(32) NULL,
  status VARCHAR(32) NULL,
  start_time DATETIME NULL,
  end_time DATETIME NULL,
  checkpoint DATETIME NULL,
  data_backup_size DECIMAL(38,2) NULL,
  backup_purpose_type VARCHAR(32) NULL,
  backup_dest VARCHAR(2048) NULL,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (id)
);

-- A log backup piece of a tenant as copied by the secondary backup: its piece ids, time range and
-- copy status.
CREATE TABLE IF NOT EXISTS backup_log_piece (
  id BIGINT NOT NULL AUTO_INCREMENT,
  cluster_id BIGINT NULL,
  tenant_id BIGINT NULL,
  ob_cluster_id BIGINT NULL,
  ob_tenant_id BIGINT NULL,
  dest_id BIGINT NULL,
  round_id BIGINT NULL,
  secondary_round_id BIGINT NULL,
  backup_piece_id BIGINT NULL,
  start_ts DATETIME NULL,
  checkpoint_ts DATETIME NULL,
  max_ts DATETIME NULL,
  status VARCHAR(32) NULL,
  backup_dest VARCHAR(2048) NULL,
  backup_purpose_type VARCHAR(32) NULL,
  start_time DATETIME NULL,
  end_time DATETIME NULL,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (id)
);

-- A backup file or directory whose size is collected for capacity statistics, with its validity
-- status and collect state.
CREATE TABLE IF NOT EXISTS backup_collect_file (
  id BIGINT NOT NULL AUTO_INCREMENT,
  cluster_id BIGINT NULL,
  ob_cluster_id BIGINT NULL,
  ob_tenant_id BIGINT NULL,
  file_type VARCHAR(32) NULL,
  file_path VARCHAR(1024) NULL,
  file_size BIGINT NULL,
  status VARCHAR(32) NULL,
  collect_state VARCHAR(32) NULL,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (id)
);

-- A legacy logical backup config of a cluster (by region name): its schedule days, time and mode,
-- kept to migrate it into a scheduled task.
CREATE TABLE IF NOT EXISTS backup_config_info (
  id BIGINT NOT NULL AUTO_INCREMENT,
  ob_region_name VARCHAR(128) NULL,
  ob_cluster_id BIGINT NULL,
  type VARCHAR(32) NULL,
  config_name VARCHAR(128) NULL,
  tenant_name VARCHAR(128) NULL,
  backup_model VARCHAR(32) NULL,
  backup_date VARCHAR(128) NULL,
  schedule_time VARCHAR(16) NULL,
  inc_backup TINYINT(1) NULL,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (id)
);

-- One item of an agent config: the config name, the item name and its value (password items stored
-- encrypted).
CREATE TABLE IF NOT EXISTS backup_config_meta (
  id BIGINT NOT NULL AUTO_INCREMENT,
  config_name VARCHAR(128) NULL,
  config_item VARCHAR(128) NULL,
  config_value TEXT NULL,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (id)
);

-- The config file content of one agent type of an agent service, by config name, type and region.
CREATE TABLE IF NOT EXISTS backup_restore_config (
  id BIGINT NOT NULL AUTO_INCREMENT,
  type VARCHAR(32) NULL,
  config_name VARCHAR(128) NULL,
  region VARCHAR(128) NULL,
  config TEXT NULL,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (id)
);

-- A legacy per-machine agent record, addressed by ip, port and type; kept to migrate old agents
-- into services.
CREATE TABLE IF NOT EXISTS backup_restore_machine (
  id BIGINT NOT NULL AUTO_INCREMENT,
  ip VARCHAR(64) NULL,
  port VARCHAR(16) NULL,
  type VARCHAR(32) NULL,
  status VARCHAR(32) NULL,
  region VARCHAR(128) NULL,
  config_name VARCHAR(128) NULL,
  config_version VARCHAR(64) NULL,
  version VARCHAR(64) NULL,
  rpm_version VARCHAR(256) NULL,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (id)
);

-- A backup agent service: its agent type and version, status, encrypted storage config, configs and
-- hosts (both as JSON arrays).
CREATE TABLE IF NOT EXISTS backup_restore_service (
  id BIGINT NOT NULL AUTO_INCREMENT,
  name VARCHAR(128) NULL,
  type VARCHAR(32) NULL,
  version VARCHAR(64) NULL,
  rpm_version VARCHAR(256) NULL,
  status VARCHAR(32) NULL,
  clean_log_percentage_threshold BIGINT NULL,
  storage_config_json TEXT NULL,
  config_id_and_type_json_array TEXT NULL,
  host_info_json_array TEXT NULL,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (id)
);

-- A sampling inspect strategy: the backup objects to test-restore, the restore cluster and tenant,
-- and the daily trigger window.
CREATE TABLE IF NOT EXISTS backup_sampling_inspect (
  id BIGINT NOT NULL AUTO_INCREMENT,
  name VARCHAR(128) NULL,
  backup_mode VARCHAR(32) NULL,
  trigger_start_time TIME NULL,
  trigger_end_time TIME NULL,
  inspect_objects_json_array TEXT NULL,
  restore_cluster_id BIGINT NULL,
  restore_cluster_name VARCHAR(128) NULL,
  restore_tenant_json TEXT NULL,
  is_inspect_enabled TINYINT(1) NULL,
  create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (id)
);

-- Logical backup agent: one row per table data backup task.
CREATE TABLE IF NOT EXISTS data_backup (
  gmt_create DATETIME NULL,
  gmt_modified DATETIME NULL,
  cluster_name VARCHAR(128) NULL,
  tenant_id BIGINT NOT NULL DEFAULT 0,
  table_id BIGINT NOT NULL DEFAULT 0,
  backup_type VARCHAR(32) NULL,
  backup_uri VARCHAR(1024) NULL,
  status VARCHAR(32) NULL,
  merge_status BIGINT NOT NULL DEFAULT 0,
  agent_server_ip VARCHAR(64) NULL,
  agent_server_port BIGINT NOT NULL DEFAULT 0,
  retry_count BIGINT NOT NULL DEFAULT 0
);

-- Logical backup agent: total data backup size of a cluster per data version.
CREATE TABLE IF NOT EXISTS data_backup_history_size (
  cluster_name VARCHAR(128) NULL,
  data_version BIGINT NOT NULL DEFAULT 0,
  total_size_GB DOUBLE NOT NULL DEFAULT 0
);

-- Logical backup agent: base data restore jobs.
CREATE TABLE IF NOT EXISTS data_restore (
  job_id BIGINT NOT NULL,
  job_type VARCHAR(64) NULL,
  create_time DATETIME NULL,
  base_restore_uri VARCHAR(1024) NULL,
  major_version BIGINT NOT NULL DEFAULT 0,
  status VARCHAR(64) NULL,
  modify_time DATETIME NULL,
  finish_time DATETIME NULL,
  error_msg TEXT NULL,
  PRIMARY KEY (job_id)
);

-- Logical backup agent: incremental (log) restore jobs.
CREATE TABLE IF NOT EXISTS log_restore (
  job_id BIGINT NOT NULL,
  create_time DATETIME NULL,
  restore_uri VARCHAR(1024) NULL,
  major_version BIGINT NOT NULL DEFAULT 0,
  status VARCHAR(64) NULL,
  modify_time DATETIME NULL,
  error_msg TEXT NULL,
  restore_server VARCHAR(256) NULL,
  checkpoint DATETIME NULL,
  PRIMARY KEY (job_id)
);

-- Logical backup agent: running tenant restore jobs, with the columns the agent queries read.
CREATE TABLE IF NOT EXISTS oceanbase_restore (
  job_id BIGINT NOT NULL,
  create_time DATETIME NULL,
  modify_time DATETIME NULL,
  backup_cluster_name VARCHAR(128) NULL,
  backup_tenant_name VARCHAR(128) NULL,
  restore_cluster_name VARCHAR(128) NULL,
  restore_tenant_user_name VARCHAR(128) NULL,
  restore_tenant_name VARCHAR(128) NULL,
  restore_config_url VARCHAR(1024) NULL,
  oss_endpoint VARCHAR(256) NULL,
  locality VARCHAR(512) NULL,
  pool_list VARCHAR(512) NULL,
  primary_zone VARCHAR(256) NULL,
  restore_uri VARCHAR(1024) NULL,
  major_version BIGINT NOT NULL DEFAULT 0,
  restore_end_time DATETIME NULL,
  restore_real_time DATETIME NULL,
  status VARCHAR(64) NULL,
  stop_flag TINYINT(1) NULL,
  error_msg TEXT NULL,
  PRIMARY KEY (job_id)
);

-- Logical backup agent: finished and failed restore jobs of all three kinds (job_type).
CREATE TABLE IF NOT EXISTS oceanbase_restore_history (
  job_id BIGINT NOT NULL,
  job_type VARCHAR(64) NULL,
  job_create_time DATETIME NULL,
  job_finish_time DATETIME NULL,
  backup_cluster_name VARCHAR(128) NULL,
  backup_tenant_name VARCHAR(128) NULL,
  restore_cluster_name VARCHAR(128) NULL,
  restore_tenant_name VARCHAR(128) NULL,
  restore_uri VARCHAR(1024) NULL,
  major_version BIGINT NOT NULL DEFAULT 0,
  restore_end_time DATETIME NULL,
  restore_server VARCHAR(256) NULL,
  checkpoint DATETIME NULL,
  status VARCHAR(64) NULL,
  error_msg TEXT NULL,
  PRIMARY KEY (job_id, job_type)
);
