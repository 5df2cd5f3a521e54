package com.veldevel.ocp.storage.softwarepackage.model;

import com.veldevel.ocp.common.version.Version;
import com.veldevel.ocp.core.constant.file.FileType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A software package the platform keeps (table software_package): its file in the package directory,
 * its kind, and the version (ordered as versions, not as text), build number and architecture of the package.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SoftwarePackageMeta {
    private Long id;
    private String fileName;
    private FileType type;
    private Version version;
    private String buildNumber;
    private String architecture;
}
