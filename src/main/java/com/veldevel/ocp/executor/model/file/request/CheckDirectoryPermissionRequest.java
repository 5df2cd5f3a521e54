package com.veldevel.ocp.executor.model.file.request;

import com.veldevel.ocp.executor.model.file.HostDirectoryPermission;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Checks whether user has the permission on directory of the host.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CheckDirectoryPermissionRequest {
    private String directory;
    private String user;
    private HostDirectoryPermission permission;
}
