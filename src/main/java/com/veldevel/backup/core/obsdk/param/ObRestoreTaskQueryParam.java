package com.veldevel.backup.core.obsdk.param;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Filters for physical restore jobs; a filter left null does not restrict. The start time is a
 * lower bound on the job start, inclusive.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObRestoreTaskQueryParam {

    private Long jobId;

    private String restoreTenantName;

    private String description;

    private Timestamp startTime;
}
