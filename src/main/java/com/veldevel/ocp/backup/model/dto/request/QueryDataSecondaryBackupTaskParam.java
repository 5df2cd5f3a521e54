package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.ocp.backup.enums.DataSecondaryBackupStatus;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * Query of data secondary backup tasks by object, cluster name, backup set, status and time; no status means all.
 */
@Data
@SuperBuilder
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class QueryDataSecondaryBackupTaskParam extends QueryBackupTaskParam {

    private String clusterNameLike;

    private Long backupSetId;

    @Builder.Default
    private List<DataSecondaryBackupStatus> statusList = new ArrayList<>();

    /**
     * Copies a query, so one query can be split per cluster; the lists are copied too.
     */
    public QueryDataSecondaryBackupTaskParam(QueryDataSecondaryBackupTaskParam other) {
        super(other);
        this.clusterNameLike = other.clusterNameLike;
        this.backupSetId = other.backupSetId;
        this.statusList = other.statusList == null ? new ArrayList<>() : new ArrayList<>(other.statusList);
    }
}
