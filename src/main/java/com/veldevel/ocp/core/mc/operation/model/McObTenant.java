package com.veldevel.ocp.core.mc.operation.model;

import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A tenant as seen in multi-cluster mode.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class McObTenant {
    /**
     * How the tenant, when a standby tenant, receives its primary's logs.
     */
    private LogTransportMode logTransportMode;
}
