package com.veldevel.backup.core.obsdk.param;

import java.sql.Timestamp;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Filters for log backup (log archive) tasks. A filter left null (or an empty status list) does
 * not restrict; the times bound the time the archive starts at, both inclusive.
 */
@Data
@SuperBuilder
@NoArgsConstructor
public class ObLogBackupTaskQueryParam {

    private List<String> statusList;

    private Timestamp startTime;

    private Timestamp endTime;
}
