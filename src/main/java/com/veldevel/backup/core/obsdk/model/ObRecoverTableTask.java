package com.veldevel.backup.core.obsdk.model;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One recover-table job (tables restored into an existing tenant through an auxiliary tenant) as
 * the cluster's recover table job views show it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObRecoverTableTask {

    /**
     * Id of the target tenant.
     */
    private Long tenantId;

    private String auxTenantName;

    private String targetTenantName;

    private String status;

    private Timestamp startTimestamp;

    private Timestamp finishTimestamp;

    private String dbList;

    private String tableList;

    private String remapDbList;

    private String remapTableList;

    private String comment;
}
