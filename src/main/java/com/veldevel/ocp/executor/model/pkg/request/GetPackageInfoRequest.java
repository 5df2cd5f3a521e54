package com.veldevel.ocp.executor.model.pkg.request;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Asks which packages of the given name are installed on a host.
 */
@Data
@NoArgsConstructor
public class GetPackageInfoRequest {
    private String name;
}
