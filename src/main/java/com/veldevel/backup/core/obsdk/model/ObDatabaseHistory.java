package com.veldevel.backup.core.obsdk.model;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A database of a tenant as it stood at a point in time.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObDatabaseHistory {

    private String databaseName;
}
