package com.veldevel.ocp.executor.model.pkg.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Removes the installed package of the given name from a host; only its given version when version
 * is set.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UninstallPackageRequest {
    private String name;
    private String version;
}
