package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.ocp.backup.model.ObBackupObject;

import java.time.OffsetDateTime;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

import org.springframework.data.domain.Pageable;

/**
 * What every query of backup, restore and clean tasks has: the object (none means all accessible
 * clusters), a time range and the page.
 */
@Data
@SuperBuilder
@NoArgsConstructor
public class QueryBackupTaskParam {

    private ObBackupObject obBackupObject;

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;

    @Builder.Default
    private Pageable pageable = Pageable.unpaged();

    /**
     * Copies the common query fields.
     */
    protected QueryBackupTaskParam(QueryBackupTaskParam other) {
        this.obBackupObject = other.obBackupObject;
        this.startTime = other.startTime;
        this.endTime = other.endTime;
        this.pageable = other.pageable;
    }
}
