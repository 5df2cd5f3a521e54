package com.veldevel.backup.core.obsdk.model;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A table of a tenant, with its database, as it stood at a point in time.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObTableHistory {

    private String databaseName;

    private String tableName;
}
