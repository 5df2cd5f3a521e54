package com.veldevel.backup.core.obsdk.param;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Selects the databases or tables of a tenant. With a time, the objects are those that existed at
 * that moment; without one, the current objects. The names narrow to one database or table.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObTenantObjectQueryParam {

    private String tenantName;

    private String databaseName;

    private String tableName;

    private OffsetDateTime time;

    private boolean excludeRecycleBin;

    private boolean excludeMaterializedView;

    private boolean excludeHiddenTable;
}
