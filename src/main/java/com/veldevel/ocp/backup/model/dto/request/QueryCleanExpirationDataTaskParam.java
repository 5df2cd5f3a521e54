package com.veldevel.ocp.backup.model.dto.request;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * Query of the runs of the expired-data clean task by object, cluster name and time.
 */
@Data
@SuperBuilder
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class QueryCleanExpirationDataTaskParam extends QueryBackupTaskParam {

    private String clusterNameLike;

    /**
     * Copies a query, so one query can be split per cluster.
     */
    public QueryCleanExpirationDataTaskParam(QueryCleanExpirationDataTaskParam other) {
        super(other);
        this.clusterNameLike = other.clusterNameLike;
    }
}
