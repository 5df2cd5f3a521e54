package com.veldevel.ocp.executor.model.pkg;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A package installed on a host, as the host's package manager reports it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PackageInfo {
    private String name;
    private String version;
    private String release;
    private String architecture;
}
