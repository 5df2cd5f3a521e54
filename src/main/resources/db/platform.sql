-- Platform tables of the metadb (MariaDB): the managed clusters, their servers, tenants, compactions
-- and licences, the managed hosts, stored credentials, and the distributed locks. Applied at start;
-- every statement is idempotent. Enum columns hold the constant names of the matching Java enums.

-- A managed cluster (ObClusterEntity, ObClusterOverview). ob_cluster_id is the id the cluster reports;
-- a primary and its standby share the name.
CREATE TABLE IF NOT EXISTS ob_cluster (
  id BIGINT NOT NULL AUTO_INCREMENT,
  name VARCHAR(128) NOT NULL,
  ob_cluster_id BIGINT NULL,
  ob_version VARCHAR(64) NULL,
  type VARCHAR(32) NULL,
  status VARCHAR(32) NULL,
  cluster_mode VARCHAR(32) NULL,
  compaction_status VARCHAR(32) NULL,
  PRIMARY KEY (id),
  KEY idx_ob_cluster_name (name)
);

-- A server of a managed cluster (ObServerEntity), placed on a managed host.
CREATE TABLE IF NOT EXISTS ob_server (
  id BIGINT NOT NULL AUTO_INCREMENT,
  cluster_id BIGINT NOT NULL,
  host_id BIGINT NULL,
  inner_status VARCHAR(32) NULL,
  PRIMARY KEY (id),
  KEY idx_ob_server_cluster (cluster_id)
);

-- A tenant of a managed cluster (ObTenantEntity). ob_tenant_id is the id the cluster gives it.
CREATE TABLE IF NOT EXISTS ob_tenant (
  id BIGINT NOT NULL AUTO_INCREMENT,
  cluster_id BIGINT NOT NULL,
  ob_tenant_id BIGINT NULL,
  name VARCHAR(128) NOT NULL,
  mode VARCHAR(32) NULL,
  status VARCHAR(32) NULL,
  locked TINYINT(1) NOT NULL DEFAULT 0,
  log_transport_mode VARCHAR(32) NULL,
  create_time DATETIME(3) NULL,
  PRIMARY KEY (id),
  KEY idx_ob_tenant_cluster_name (cluster_id, name)
);

-- A compaction of a cluster (ObClusterCompactionEntity): when its data was frozen.
CREATE TABLE IF NOT EXISTS ob_cluster_compaction (
  id BIGINT NOT NULL AUTO_INCREMENT,
  cluster_id BIGINT NOT NULL,
  frozen_time DATETIME(3) NULL,
  PRIMARY KEY (id),
  KEY idx_ob_cluster_compaction_cluster (cluster_id)
);

-- A licence of a cluster (ObLicenseInfoEntity), read as stored: options is a comma-separated list of
-- ObLicenseOption names, expired_time NULL means no expiry. The latest row of a cluster is its licence.
CREATE TABLE IF NOT EXISTS ob_license_info (
  id BIGINT NOT NULL AUTO_INCREMENT,
  cluster_id BIGINT NOT NULL,
  options VARCHAR(512) NULL,
  expired_time DATETIME(3) NULL,
  PRIMARY KEY (id),
  KEY idx_ob_license_info_cluster (cluster_id)
);

-- A managed host (Host). publish_ports lists the ports the host publishes for the platform's agents,
-- comma-separated.
CREATE TABLE IF NOT EXISTS host (
  id BIGINT NOT NULL AUTO_INCREMENT,
  inner_ip_address VARCHAR(64) NOT NULL,
  ssh_port INT NULL,
  status VARCHAR(32) NULL,
  publish_ports VARCHAR(256) NULL,
  PRIMARY KEY (id)
);

-- A stored credential (Credential): what it opens (access_target) and, for a database account, its
-- JDBC secret (ObJdbcSecret: cluster, tenant, user and password).
CREATE TABLE IF NOT EXISTS credential (
  id BIGINT NOT NULL AUTO_INCREMENT,
  access_target VARCHAR(32) NOT NULL,
  cluster_name VARCHAR(128) NULL,
  tenant_name VARCHAR(128) NULL,
  username VARCHAR(128) NULL,
  password VARCHAR(512) NULL,
  PRIMARY KEY (id),
  KEY idx_credential_account (access_target, cluster_name, tenant_name, username)
);

-- A lock shared by every instance of the program (LockManager): held by owner until expire_at
-- (database clock), released by deleting the row.
CREATE TABLE IF NOT EXISTS distributed_lock (
  lock_key VARCHAR(255) NOT NULL,
  owner VARCHAR(64) NOT NULL,
  expire_at DATETIME(3) NOT NULL,
  PRIMARY KEY (lock_key)
);
