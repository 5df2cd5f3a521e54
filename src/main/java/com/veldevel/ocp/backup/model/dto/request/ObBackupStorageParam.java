package com.veldevel.ocp.backup.model.dto.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageConfig;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * The storage that a request creates or changes for an agent service or a secondary backup: its
 * name, storage info and alarm threshold.
 */
@Data
@SuperBuilder
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ObBackupStorageParam extends ObBackupStorageConfig {
}
