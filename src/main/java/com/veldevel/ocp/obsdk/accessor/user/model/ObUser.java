package com.veldevel.ocp.obsdk.accessor.user.model;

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
public class ObUser {
    private String userName;
}
