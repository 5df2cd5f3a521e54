package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.ocp.backup.model.ObBackupObject;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request for the databases and tables of a tenant that can be recovered to a point in time,
 * optionally narrowed by database and table name.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GetRecoveryDatabaseTablesParam {

    private ObBackupObject obBackupObject;

    private OffsetDateTime restoreTime;

    private String databaseName;

    private String tableName;
}
