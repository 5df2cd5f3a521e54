package com.veldevel.backup.core.obsdk.param;

import java.sql.Timestamp;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Filters for one tenant's data backup tasks. A filter left null (or an empty status list) does
 * not restrict; the times bound the task start time, both inclusive.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObTenantBackupTaskQueryParam {

    private Long obTenantId;

    private Long backupSetId;

    private List<String> statusList;

    private Timestamp startTime;

    private Timestamp endTime;
}
