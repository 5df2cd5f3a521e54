/*
 * Plain record pairing a tenant's identity with its recoverable databases and tables; Lombok
 * builds it, with no checks.
 */
package com.veldevel.ocp.backup.model.dto.response;

import com.veldevel.ocp.backup.model.DatabaseTables;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The databases and tables of a tenant that can be recovered.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RecoveryDatabaseTables {

    private Long clusterId;

    private Long obClusterId;

    private String clusterName;

    private Long tenantId;

    private Long obTenantId;

    private String tenantName;

    /**
     * May be null or empty; nothing here fills a default list.
     */
    private List<DatabaseTables> databaseTablesList;
}
