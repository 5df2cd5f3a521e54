/*
 * Carries a cluster's total backup size in gigabytes for one data version, as a Lombok @Data bean
 * mapped by @Column.
 */
package com.veldevel.ocp.backup.internal.agent.metadb;

import jakarta.persistence.Column;

import lombok.Data;

@Data
public class DataBackupHistorySizeEntity {
    @Column(name = "cluster_name")
    private String clusterName;

    @Column(name = "data_version")
    private long dataVersion;

    @Column(name = "total_size_GB")
    private double totalSizeGb;
}
