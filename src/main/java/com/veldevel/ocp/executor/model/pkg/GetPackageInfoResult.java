package com.veldevel.ocp.executor.model.pkg;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The installed packages of a given name on a host; empty when none is installed.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GetPackageInfoResult {
    private List<PackageInfo> packageInfoList;
}
