/*
 * Adds a tenant id to the inherited log backup task filters; the builder, equality and toString
 * all include the parent's fields.
 */
package com.veldevel.backup.core.obsdk.param;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * Log backup task filters narrowed to one tenant.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@SuperBuilder
@NoArgsConstructor
public class ObTenantLogBackupTaskQueryParam extends ObLogBackupTaskQueryParam {

    private Long obTenantId;
}
