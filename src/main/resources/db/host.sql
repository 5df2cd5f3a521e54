-- Hosts and agents (MariaDB): the services placed on the managed hosts (table host is in platform.sql)
-- and the software packages the platform keeps. Applied at start; every statement is idempotent.
-- Enum columns hold the constant names of the matching Java enums.

-- A service placed on a host (HostServiceManager): at most one service of each type (HostServiceType)
-- on a host. version is the service's version; software_package_id the package it runs, if any.
CREATE TABLE IF NOT EXISTS host_service (
  id BIGINT NOT NULL AUTO_INCREMENT,
  host_id BIGINT NOT NULL,
  type VARCHAR(32) NOT NULL,
  name VARCHAR(256) NOT NULL,
  version VARCHAR(128) NULL,
  software_package_id BIGINT NULL,
  create_time DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
  PRIMARY KEY (id),
  UNIQUE KEY uk_host_service_host_type (host_id, type),
  KEY idx_host_service_type_name (type, name)
);

-- A software package (SoftwarePackageMeta): its file, of name file_name, lies in the package directory
-- (setting ocp.software-package.dir). type is a FileType name.
CREATE TABLE IF NOT EXISTS software_package (
  id BIGINT NOT NULL AUTO_INCREMENT,
  file_name VARCHAR(256) NOT NULL,
  type VARCHAR(64) NOT NULL,
  version VARCHAR(64) NOT NULL,
  build_number VARCHAR(64) NULL,
  architecture VARCHAR(32) NULL,
  create_time DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
  PRIMARY KEY (id),
  UNIQUE KEY uk_software_package_file_name (file_name),
  KEY idx_software_package_type (type)
);
