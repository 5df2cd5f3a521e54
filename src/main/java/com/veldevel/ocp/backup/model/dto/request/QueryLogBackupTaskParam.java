package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.backup.core.enums.LogBackupTaskStatus;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * Query of log backup tasks by object, cluster name, status and time.
 */
@Data
@SuperBuilder
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class QueryLogBackupTaskParam extends QueryBackupTaskParam {

    private String clusterNameLike;

    @Builder.Default
    private List<LogBackupTaskStatus> statusList = new ArrayList<>();

    /**
     * Copies a query, so one query can be split per cluster; the lists are copied too.
     */
    public QueryLogBackupTaskParam(QueryLogBackupTaskParam other) {
        super(other);
        this.clusterNameLike = other.clusterNameLike;
        this.statusList = other.statusList == null ? null : new ArrayList<>(other.statusList);
    }
}
