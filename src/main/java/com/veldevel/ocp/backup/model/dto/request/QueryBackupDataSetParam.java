/*
 * Holds the filters for recorded data backup sets, plus the page requested. Lombok supplies
 * accessors, a builder and both constructors.
 */
package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.ocp.backup.enums.DataBackupTaskStatus;
import com.veldevel.ocp.backup.model.ObBackupObject;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.domain.Pageable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Query of recorded data backup sets by object, backup set, status and start time.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QueryBackupDataSetParam {

    private ObBackupObject obBackupObject;

    private Long backupSetId;

    /**
     * This plain list has no builder default, so a built query leaves it null when no statuses are
     * given.
     */
    private List<DataBackupTaskStatus> statusList;

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;

    /**
     * The page is also null unless the caller sets it.
     */
    private Pageable pageable;
}
