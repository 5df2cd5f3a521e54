package com.veldevel.ocp.backup.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A database and the names of its tables, e.g. the objects a restore covers. A database without
 * table names stands for the whole database.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DatabaseTables {

    private String databaseName;

    private List<String> tableNames;

    public DatabaseTables(String databaseName) {
        this.databaseName = databaseName;
    }
}
