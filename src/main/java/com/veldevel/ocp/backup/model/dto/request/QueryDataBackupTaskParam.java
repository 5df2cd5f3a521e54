package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.ocp.backup.enums.DataBackupTaskStatus;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * Query of data backup tasks by object, cluster name, backup set, status and time.
 */
@Data
@SuperBuilder
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class QueryDataBackupTaskParam extends QueryBackupTaskParam {

    private String clusterNameLike;

    private Long backupSetId;

    @Builder.Default
    private List<DataBackupTaskStatus> statusList = new ArrayList<>();

    /**
     * Copies a query, so one query can be split per cluster; the lists are copied too.
     */
    public QueryDataBackupTaskParam(QueryDataBackupTaskParam other) {
        super(other);
        this.clusterNameLike = other.clusterNameLike;
        this.backupSetId = other.backupSetId;
        this.statusList = other.statusList == null ? null : new ArrayList<>(other.statusList);
    }
}
