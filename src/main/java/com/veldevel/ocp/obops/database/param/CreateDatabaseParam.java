package com.veldevel.ocp.obops.database.param;

import lombok.Data;

/**
 * A database to create, and whether it is read-only.
 */
@Data
public class CreateDatabaseParam {
    private String dbName;
    private Boolean readonly;
}
