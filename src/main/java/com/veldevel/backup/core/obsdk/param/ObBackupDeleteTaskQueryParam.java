package com.veldevel.backup.core.obsdk.param;

import com.veldevel.backup.core.model.page.PageRequest;

import java.sql.Timestamp;
import java.util.List;

import lombok.Data;

/**
 * Filters and page for backup delete tasks. A filter left null (or an empty status list) does not
 * restrict; no page returns every task. The times bound the task start, both inclusive.
 */
@Data
public class ObBackupDeleteTaskQueryParam {

    private PageRequest pageable;

    private Long tenantId;

    private Timestamp startTime;

    private Timestamp endTime;

    private List<String> statusList;

    /**
     * What was deleted: "BACKUP SET" or "BACKUP PIECE".
     */
    private String taskType;
}
