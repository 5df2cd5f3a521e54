-- Cluster stand-in: NOT the database cluster. The cluster that backups run on is a host that can't be
-- had here; this script makes a plain MariaDB database on loopback answer the queries the code sends to
-- a cluster's sys tenant. The cluster's views that the code reads (backup, archive, piece, restore,
-- clean, job, tenant, parameter, server/zone, resource pool, compaction, schema history) are plain,
-- empty tables of the database `oceanbase` (the code qualifies every view as oceanbase.<VIEW>).
-- Statements that only a real cluster understands (ALTER SYSTEM ..., CREATE RESOURCE POOL, DROP TENANT,
-- CALL DBMS_SCHEDULER...) are not emulated: they reach MariaDB unchanged and its refusal is the result.
-- Where a view differs before and from cluster version 4.0, its table holds the columns of both, so
-- the stand-in answers either set of queries; ob_cluster.ob_version in metadb decides which is sent.
--
-- Apply:  mariadb -uroot < stubs/cluster/schema.sql      (idempotent; drops nothing)
--
-- Logins (ObConnector logs in as "<user>@<tenant>", no database selected), created at the end:
--   'root@sys'        (UserObOperatorFactory, LoginUserBackupObOperatorFactory): reads, and the one
--                     DELETE the code sends (oceanbase.__all_restore_job)
--   'ocp_monitor@sys' (SystemObOperatorFactory, SystemBackupObOperatorFactory): reads only
--   Stand-in password of both: standin   (a stand-in value for a test machine, not a real password)
-- Neither gets rights outside `oceanbase`, so CREATE USER / CREATE DATABASE / GRANT sent to it are refused.
--
-- Pointing a cluster's metadb rows at it (src/main/resources/db/platform.sql and cluster.sql):
--   ob_cluster            name = <cluster>, type = 'PRIMARY', status = 'RUNNING', ob_version set (e.g.
--                         '4.2.1.0', or '3.2.4.0' for the views before 4.0). It must be set: otherwise
--                         ObConnectTemplate sends "SELECT ob_version()", which MariaDB cannot answer
--                         (no such built-in, and with no database selected no stored function is found).
--   host                  inner_ip_address = '127.0.0.1'
--   ob_server             cluster_id = <ob_cluster.id>, host_id = <host.id>, inner_status = 'ACTIVE'
--   ob_server_attribute   server_id = <ob_server.id>, sql_port = <the MariaDB port, e.g. 3306>
--   credential            access_target = 'OB', cluster_name = <cluster>, tenant_name = 'sys',
--                         username = 'root' and 'ocp_monitor', password = the stand-in password encrypted
--                         as CredentialService reads it (Encryptors.delux with the run's
--                         ocp.credential.encrypt.secret / .salt)
-- A user tenant's own connection (root@<tenant>, reads of the DBA_OB_* tenant views) reaches the stand-in
-- only when a run creates that login the same way; Oracle-mode tenants (SYS.DBA_OB_*) are not covered.

CREATE DATABASE IF NOT EXISTS oceanbase;
USE oceanbase;

-- Data backup jobs from 4.0, running and finished (MysqlPhysicalBackupOperator).
CREATE TABLE IF NOT EXISTS CDB_OB_BACKUP_JOBS (
  tenant_id BIGINT,
  job_id BIGINT,
  backup_set_id BIGINT,
  backup_type VARCHAR(64),
  job_level VARCHAR(64),
  status VARCHAR(64),
  start_timestamp DATETIME(6),
  end_timestamp DATETIME(6),
  path VARCHAR(2048),
  comment TEXT,
  description TEXT
);

CREATE TABLE IF NOT EXISTS CDB_OB_BACKUP_JOB_HISTORY (
  tenant_id BIGINT,
  job_id BIGINT,
  backup_set_id BIGINT,
  backup_type VARCHAR(64),
  job_level VARCHAR(64),
  status VARCHAR(64),
  start_timestamp DATETIME(6),
  end_timestamp DATETIME(6),
  path VARCHAR(2048),
  comment TEXT,
  description TEXT
);

-- Backup sets from 4.0: the restorable point of each set.
CREATE TABLE IF NOT EXISTS CDB_OB_BACKUP_SET_FILES (
  tenant_id BIGINT,
  backup_set_id BIGINT,
  min_restore_scn_display DATETIME(6)
);

-- Backup tasks of a job from 4.0: the progress of a data backup.
CREATE TABLE IF NOT EXISTS CDB_OB_BACKUP_TASKS (
  tenant_id BIGINT,
  job_id BIGINT,
  macro_block_count BIGINT,
  finish_macro_block_count BIGINT
);

-- Data backup tasks before 4.0, running and finished.
CREATE TABLE IF NOT EXISTS __all_virtual_backup_task (
  tenant_id BIGINT,
  backup_set_id BIGINT,
  backup_type VARCHAR(64),
  backup_data_version BIGINT,
  status VARCHAR(64),
  result INT,
  start_time DATETIME(6),
  end_time DATETIME(6),
  backup_dest VARCHAR(2048),
  snapshot_version BIGINT,
  macro_block_count BIGINT,
  finish_macro_block_count BIGINT
);

CREATE TABLE IF NOT EXISTS __all_backup_task_history (
  tenant_id BIGINT,
  backup_set_id BIGINT,
  backup_type VARCHAR(64),
  backup_data_version BIGINT,
  status VARCHAR(64),
  result INT,
  start_time DATETIME(6),
  end_time DATETIME(6),
  backup_dest VARCHAR(2048),
  snapshot_version BIGINT,
  macro_block_count BIGINT,
  finish_macro_block_count BIGINT
);

-- Log archives from 4.0 (MysqlPhysicalBackupOperator, MysqlPhysicalTenantWithSysBackupOperator).
CREATE TABLE IF NOT EXISTS CDB_OB_ARCHIVELOG (
  tenant_id BIGINT,
  dest_no BIGINT,
  round_id BIGINT,
  status VARCHAR(64),
  start_scn_display DATETIME(6),
  checkpoint_scn_display DATETIME(6),
  path VARCHAR(2048)
);

-- Log archives before 4.0.
CREATE TABLE IF NOT EXISTS CDB_OB_BACKUP_ARCHIVELOG (
  tenant_id BIGINT,
  log_archive_round BIGINT,
  status VARCHAR(64),
  min_first_time DATETIME(6),
  max_next_time DATETIME(6),
  backup_dest VARCHAR(2048)
);

-- Archive pieces from 4.0.
CREATE TABLE IF NOT EXISTS CDB_OB_ARCHIVELOG_PIECE_FILES (
  tenant_id BIGINT,
  dest_id BIGINT,
  round_id BIGINT,
  piece_id BIGINT,
  status VARCHAR(64),
  start_scn_display DATETIME(6),
  checkpoint_scn_display DATETIME(6),
  max_scn_display DATETIME(6),
  path VARCHAR(2048),
  output_bytes BIGINT
);

-- Archive pieces before 4.0; copy_id 0 is the backup itself, above 0 its secondary copies
-- (MysqlPhysicalBackupOperator, PhysicalSecondaryBackupOperator).
CREATE TABLE IF NOT EXISTS CDB_OB_BACKUP_PIECE_FILES (
  tenant_id BIGINT,
  round_id BIGINT,
  backup_piece_id BIGINT,
  copy_id BIGINT,
  status VARCHAR(64),
  start_ts DATETIME(6),
  checkpoint_ts DATETIME(6),
  max_ts DATETIME(6),
  backup_dest VARCHAR(2048),
  create_date DATE
);

-- Restore jobs, running and finished. From 4.0 the rows of the sys tenant (tenant_id = 1) are read with
-- restore_tenant_*, start_timestamp, finish_timestamp, restore_scn_display, comment, total_bytes and
-- finish_bytes; before 4.0 with tenant_*, start_time, completion_time, restore_finish_timestamp, info and
-- the macro block counts.
CREATE TABLE IF NOT EXISTS CDB_OB_RESTORE_PROGRESS (
  tenant_id BIGINT,
  job_id BIGINT,
  external_job_id BIGINT,
  tenant_name VARCHAR(128),
  restore_tenant_name VARCHAR(128),
  restore_tenant_id BIGINT,
  backup_tenant_name VARCHAR(128),
  backup_tenant_id BIGINT,
  backup_cluster_name VARCHAR(128),
  backup_cluster_id BIGINT,
  backup_dest VARCHAR(2048),
  restore_option TEXT,
  white_list TEXT,
  status VARCHAR(64),
  start_timestamp DATETIME(6),
  start_time DATETIME(6),
  finish_timestamp DATETIME(6),
  completion_time DATETIME(6),
  restore_scn_display DATETIME(6),
  restore_finish_timestamp DATETIME(6),
  description TEXT,
  comment TEXT,
  info TEXT,
  total_bytes BIGINT,
  finish_bytes BIGINT,
  macro_block_count BIGINT,
  finish_macro_block_count BIGINT
);

CREATE TABLE IF NOT EXISTS CDB_OB_RESTORE_HISTORY (
  tenant_id BIGINT,
  job_id BIGINT,
  external_job_id BIGINT,
  tenant_name VARCHAR(128),
  restore_tenant_name VARCHAR(128),
  restore_tenant_id BIGINT,
  backup_tenant_name VARCHAR(128),
  backup_tenant_id BIGINT,
  backup_cluster_name VARCHAR(128),
  backup_cluster_id BIGINT,
  backup_dest VARCHAR(2048),
  restore_option TEXT,
  white_list TEXT,
  status VARCHAR(64),
  start_timestamp DATETIME(6),
  start_time DATETIME(6),
  finish_timestamp DATETIME(6),
  completion_time DATETIME(6),
  restore_scn_display DATETIME(6),
  restore_finish_timestamp DATETIME(6),
  description TEXT,
  comment TEXT,
  info TEXT,
  total_bytes BIGINT,
  finish_bytes BIGINT,
  macro_block_count BIGINT,
  finish_macro_block_count BIGINT
);

-- Table recovery jobs from 4.0, running and finished.
CREATE TABLE IF NOT EXISTS CDB_OB_RECOVER_TABLE_JOBS (
  tenant_id BIGINT,
  job_id BIGINT,
  aux_tenant_name VARCHAR(128),
  target_tenant_name VARCHAR(128),
  status VARCHAR(64),
  start_timestamp DATETIME(6),
  finish_timestamp DATETIME(6),
  db_list TEXT,
  table_list TEXT,
  remap_db_list TEXT,
  remap_table_list TEXT,
  comment TEXT,
  description TEXT
);

CREATE TABLE IF NOT EXISTS CDB_OB_RECOVER_TABLE_JOB_HISTORY (
  tenant_id BIGINT,
  job_id BIGINT,
  aux_tenant_name VARCHAR(128),
  target_tenant_name VARCHAR(128),
  status VARCHAR(64),
  start_timestamp DATETIME(6),
  finish_timestamp DATETIME(6),
  db_list TEXT,
  table_list TEXT,
  remap_db_list TEXT,
  remap_table_list TEXT,
  comment TEXT,
  description TEXT
);

-- Backup clean (delete) tasks.
CREATE TABLE IF NOT EXISTS CDB_OB_BACKUP_DELETE_TASK_HISTORY (
  tenant_id BIGINT,
  id BIGINT,
  task_type VARCHAR(64),
  status VARCHAR(64),
  start_timestamp DATETIME(6),
  end_timestamp DATETIME(6),
  path VARCHAR(2048)
);

-- Archive destination settings of each tenant, one row per name (path, state ...)
-- (MysqlPhysicalTenantWithSysBackupOperator).
CREATE TABLE IF NOT EXISTS CDB_OB_ARCHIVE_DEST (
  tenant_id BIGINT,
  dest_no BIGINT,
  name VARCHAR(128),
  value TEXT
);

-- Backup parameters of each tenant (data_backup_dest ...).
CREATE TABLE IF NOT EXISTS CDB_OB_BACKUP_PARAMETER (
  tenant_id BIGINT,
  name VARCHAR(128),
  value TEXT
);

-- Backup delete policies of each tenant.
CREATE TABLE IF NOT EXISTS CDB_OB_BACKUP_DELETE_POLICY (
  tenant_id BIGINT,
  policy_name VARCHAR(128)
);

-- Storage info of each backup destination.
CREATE TABLE IF NOT EXISTS CDB_OB_BACKUP_STORAGE_INFO (
  tenant_id BIGINT,
  path VARCHAR(2048),
  extension TEXT
);

-- Backup set copies before 4.0, running and finished (PhysicalSecondaryBackupOperator).
CREATE TABLE IF NOT EXISTS CDB_OB_BACKUP_BACKUPSET_TASK (
  job_id BIGINT,
  tenant_id BIGINT,
  bs_key BIGINT,
  backup_type VARCHAR(64),
  status VARCHAR(64),
  backup_backupset_type VARCHAR(64),
  dst_backup_dest VARCHAR(2048),
  start_time DATETIME(6),
  completion_time DATETIME(6)
);

CREATE TABLE IF NOT EXISTS CDB_OB_BACKUP_BACKUPSET_TASK_HISTORY (
  job_id BIGINT,
  tenant_id BIGINT,
  bs_key BIGINT,
  backup_type VARCHAR(64),
  status VARCHAR(64),
  backup_backupset_type VARCHAR(64),
  dst_backup_dest VARCHAR(2048),
  start_time DATETIME(6),
  completion_time DATETIME(6)
);

-- Archived log copies before 4.0.
CREATE TABLE IF NOT EXISTS CDB_OB_BACKUP_BACKUP_ARCHIVELOG_SUMMARY (
  tenant_id BIGINT,
  log_archive_round BIGINT,
  status VARCHAR(64),
  min_first_time DATETIME(6),
  max_next_time DATETIME(6)
);

-- Restore jobs a logical restore leaves behind; the code reads and deletes rows here (LogicalBackupOperator).
CREATE TABLE IF NOT EXISTS __all_restore_job (
  job_id BIGINT,
  tenant_name VARCHAR(128)
);

-- Cluster parameters before 4.0, one row per server (AbstractBackupOperator, ParameterOperator).
CREATE TABLE IF NOT EXISTS __all_virtual_sys_parameter_stat (
  name VARCHAR(128),
  value TEXT
);

-- Parameters from 4.0, one row per server and, for tenant parameters, per tenant (ParameterOperator).
CREATE TABLE IF NOT EXISTS GV$OB_PARAMETERS (
  name VARCHAR(128),
  value TEXT,
  tenant_id BIGINT
);

-- Tenants from 4.0 (TenantOperator reads them whole; MysqlObjectOperator and the table recovery query
-- look tenant ids up by name). restore_data_mode is NORMAL or REMOTE.
CREATE TABLE IF NOT EXISTS DBA_OB_TENANTS (
  tenant_id BIGINT,
  tenant_name VARCHAR(128),
  restore_data_mode VARCHAR(64)
);

-- Tenants before 4.0 (TenantOperator).
CREATE TABLE IF NOT EXISTS __all_tenant (
  tenant_id BIGINT,
  tenant_name VARCHAR(128)
);

-- Schema history of the databases and tables of every tenant; schema_version is the microseconds since
-- the epoch of the change, table_type 3 a user table and 7 a materialized view (MysqlObjectOperator).
CREATE TABLE IF NOT EXISTS __all_virtual_database_history (
  tenant_id BIGINT,
  database_id BIGINT,
  database_name VARCHAR(128),
  schema_version BIGINT,
  is_deleted BIGINT,
  in_recyclebin BIGINT
);

CREATE TABLE IF NOT EXISTS __all_virtual_table_history (
  tenant_id BIGINT,
  table_id BIGINT,
  database_id BIGINT,
  table_name VARCHAR(256),
  table_type BIGINT,
  schema_version BIGINT,
  is_deleted BIGINT
);

-- Views of one tenant from 4.0, read over that tenant's own connection (BackupAccessor, MySQL mode).
-- The stand-in has one table each, shared by every tenant that is pointed at it.
CREATE TABLE IF NOT EXISTS DBA_OB_BACKUP_PARAMETER (
  name VARCHAR(128),
  value TEXT
);

CREATE TABLE IF NOT EXISTS DBA_OB_ARCHIVE_DEST (
  dest_no BIGINT,
  name VARCHAR(128),
  value TEXT
);

CREATE TABLE IF NOT EXISTS DBA_OB_BACKUP_DELETE_POLICY (
  policy_name VARCHAR(128)
);

-- The latest major compaction from 4.0 (ClusterOperator).
CREATE TABLE IF NOT EXISTS DBA_OB_MAJOR_COMPACTION (
  frozen_scn BIGINT
);

-- Zone settings before 4.0; the row of zone '' and name 'frozen_time' is the cluster's last freeze
-- (ClusterOperator).
CREATE TABLE IF NOT EXISTS __all_zone (
  zone VARCHAR(128),
  name VARCHAR(128),
  value BIGINT
);

-- Resource pools and unit specifications from 4.0 (ResourceOperator).
CREATE TABLE IF NOT EXISTS DBA_OB_RESOURCE_POOLS (
  resource_pool_id BIGINT,
  name VARCHAR(128),
  tenant_id BIGINT,
  unit_count BIGINT,
  unit_config_id BIGINT,
  zone_list TEXT
);

CREATE TABLE IF NOT EXISTS DBA_OB_UNIT_CONFIGS (
  unit_config_id BIGINT,
  name VARCHAR(128),
  max_cpu DOUBLE,
  min_cpu DOUBLE,
  memory_size BIGINT
);

-- Resource pools and unit specifications before 4.0 (ResourceOperator).
CREATE TABLE IF NOT EXISTS __all_resource_pool (
  resource_pool_id BIGINT,
  name VARCHAR(128),
  tenant_id BIGINT,
  unit_count BIGINT,
  unit_config_id BIGINT,
  zone_list TEXT
);

CREATE TABLE IF NOT EXISTS __all_unit_config (
  unit_config_id BIGINT,
  name VARCHAR(128),
  max_cpu DOUBLE,
  min_cpu DOUBLE,
  max_memory BIGINT
);

-- The sys tenant logins (see the header). The stand-in password is no real password.
CREATE USER IF NOT EXISTS 'root@sys'@'127.0.0.1' IDENTIFIED BY 'standin';
CREATE USER IF NOT EXISTS 'ocp_monitor@sys'@'127.0.0.1' IDENTIFIED BY 'standin';
GRANT SELECT ON oceanbase.* TO 'root@sys'@'127.0.0.1';
GRANT DELETE ON oceanbase.__all_restore_job TO 'root@sys'@'127.0.0.1';
GRANT SELECT ON oceanbase.* TO 'ocp_monitor@sys'@'127.0.0.1';
