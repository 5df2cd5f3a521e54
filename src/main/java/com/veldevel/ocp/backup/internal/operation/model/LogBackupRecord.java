/*
 * Plain data holder tying a cluster and a tenant, given by two ids and a name, to a log backup
 * task status; Lombok supplies its constructors and accessors.
 */
package com.veldevel.ocp.backup.internal.operation.model;

import com.veldevel.backup.core.enums.LogBackupTaskStatus;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class LogBackupRecord {
    private Long clusterId;
    private Long tenantId;
    private Long obTenantId;
    private String tenantName;
    private LogBackupTaskStatus status;
}
