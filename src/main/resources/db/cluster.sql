-- Cluster access (MariaDB): what metadb keeps of a managed cluster beyond its platform rows (ob_cluster,
-- ob_server, ob_tenant and the others are in platform.sql), and the platform's users. Applied at start;
-- every statement is idempotent.

-- The zones of a cluster (Zone), with the IDC and region each lies in.
CREATE TABLE IF NOT EXISTS ob_zone (
  id BIGINT NOT NULL AUTO_INCREMENT,
  cluster_id BIGINT NOT NULL,
  name VARCHAR(128) NOT NULL,
  idc_name VARCHAR(128) NULL,
  region_name VARCHAR(128) NULL,
  PRIMARY KEY (id),
  UNIQUE KEY uk_ob_zone_cluster_name (cluster_id, name)
);

-- Attributes of a server (row of ob_server, by its id): its zone, the SQL port it serves on its host's
-- address (connections to the cluster go there), and the operating system user it runs as.
CREATE TABLE IF NOT EXISTS ob_server_attribute (
  server_id BIGINT NOT NULL,
  zone_name VARCHAR(128) NULL,
  sql_port INT NULL,
  run_user VARCHAR(64) NULL,
  PRIMARY KEY (server_id)
);

-- Attributes of a cluster's deployment (ClusterAttributes): the operating system user it runs as and the
-- home path it is installed in on its hosts.
CREATE TABLE IF NOT EXISTS ob_cluster_attribute (
  cluster_id BIGINT NOT NULL,
  operating_system_user VARCHAR(64) NULL,
  home_path VARCHAR(512) NULL,
  PRIMARY KEY (cluster_id)
);

-- A user of the platform (UserService): password is a hash, authorities a comma-separated list such as
-- "CLUSTER:READ,TENANT:READ".
CREATE TABLE IF NOT EXISTS iam_user (
  id BIGINT NOT NULL AUTO_INCREMENT,
  username VARCHAR(128) NOT NULL,
  uid VARCHAR(128) NULL,
  password VARCHAR(256) NULL,
  authorities VARCHAR(2048) NULL,
  PRIMARY KEY (id),
  UNIQUE KEY uk_iam_user_username (username)
);
