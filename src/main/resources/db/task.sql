-- Task engine: task definitions fired on a cron rule, task instances, their steps, step failures and step logs.

CREATE TABLE IF NOT EXISTS ocp_task_definition (
    id BIGINT NOT NULL AUTO_INCREMENT,
    name VARCHAR(256) NOT NULL,
    creator_id BIGINT NULL,
    group_id BIGINT NULL,
    schedule_type VARCHAR(32) NULL,
    schedule_rule VARCHAR(256) NULL,
    schedule_start_time DATETIME(3) NULL,
    schedule_end_time DATETIME(3) NULL,
    schedule_duration_unit VARCHAR(32) NULL,
    template_name VARCHAR(256) NOT NULL,
    arguments_json LONGTEXT NULL,
    enabled TINYINT(1) NOT NULL DEFAULT 1,
    status VARCHAR(32) NULL,
    last_run_time DATETIME(3) NULL,
    next_run_time DATETIME(3) NULL,
    create_time DATETIME(3) NULL,
    update_time DATETIME(3) NULL,
    PRIMARY KEY (id),
    KEY idx_task_definition_template (template_name)
);

CREATE TABLE IF NOT EXISTS ocp_task_instance (
    id BIGINT NOT NULL AUTO_INCREMENT,
    name VARCHAR(256) NOT NULL,
    task_definition_id BIGINT NULL,
    type VARCHAR(32) NOT NULL,
    status VARCHAR(32) NOT NULL,
    context_json LONGTEXT NULL,
    cluster_id BIGINT NULL,
    tenant_id BIGINT NULL,
    host_id BIGINT NULL,
    creator_id BIGINT NULL,
    error_message TEXT NULL,
    start_time DATETIME(3) NULL,
    finish_time DATETIME(3) NULL,
    PRIMARY KEY (id),
    KEY idx_task_instance_name_status (name, status),
    KEY idx_task_instance_status (status)
);

CREATE TABLE IF NOT EXISTS ocp_subtask_instance (
    id BIGINT NOT NULL AUTO_INCREMENT,
    task_id BIGINT NOT NULL,
    seq INT NOT NULL,
    name VARCHAR(256) NOT NULL,
    class_name VARCHAR(512) NOT NULL,
    state VARCHAR(32) NOT NULL,
    operation VARCHAR(32) NULL,
    run_time INT NOT NULL DEFAULT 0,
    context_json LONGTEXT NULL,
    start_time DATETIME(3) NULL,
    end_time DATETIME(3) NULL,
    PRIMARY KEY (id),
    KEY idx_subtask_instance_task (task_id)
);

CREATE TABLE IF NOT EXISTS ocp_subtask_failed_record (
    id BIGINT NOT NULL AUTO_INCREMENT,
    subtask_id BIGINT NOT NULL,
    run_time INT NULL,
    error_code VARCHAR(128) NULL,
    error_key VARCHAR(256) NULL,
    args_json TEXT NULL,
    message TEXT NULL,
    create_time DATETIME(3) NULL,
    PRIMARY KEY (id),
    KEY idx_subtask_failed_record_subtask (subtask_id)
);

CREATE TABLE IF NOT EXISTS ocp_subtask_log (
    id BIGINT NOT NULL AUTO_INCREMENT,
    subtask_id BIGINT NOT NULL,
    run_time INT NULL,
    log_content LONGTEXT NULL,
    create_time DATETIME(3) NULL,
    PRIMARY KEY (id),
    KEY idx_subtask_log_subtask (subtask_id)
);
