package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.ocp.backup.enums.LogSecondaryBackupStatus;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * Query of log secondary backup tasks by object, cluster name, status and time; no status means all.
 */
@Data
@SuperBuilder
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class QueryLogSecondaryBackupTaskParam extends QueryBackupTaskParam {

    private String clusterNameLike;

    @Builder.Default
    private List<LogSecondaryBackupStatus> statusList = new ArrayList<>();

    /**
     * Copies a query, so one query can be split per cluster; the lists are copied too.
     */
    public QueryLogSecondaryBackupTaskParam(QueryLogSecondaryBackupTaskParam other) {
        super(other);
        this.clusterNameLike = other.clusterNameLike;
        this.statusList = other.statusList == null ? new ArrayList<>() : new ArrayList<>(other.statusList);
    }
}
