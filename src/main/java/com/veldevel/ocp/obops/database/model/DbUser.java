package com.veldevel.ocp.obops.database.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A database user of a tenant.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DbUser {
    private String username;
}
