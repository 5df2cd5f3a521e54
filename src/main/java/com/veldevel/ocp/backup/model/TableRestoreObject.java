package com.veldevel.ocp.backup.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A table (or, without table names, a database) to restore and where to restore it to.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TableRestoreObject {

    private String sourceDatabase;

    private String sourceTable;

    private String targetDatabase;

    private String targetTable;
}
