package com.veldevel.ocp.obops.database.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A database of a MySQL-mode tenant.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Database {
    private String dbName;
}
