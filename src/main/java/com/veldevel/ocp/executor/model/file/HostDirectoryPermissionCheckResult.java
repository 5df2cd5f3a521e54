package com.veldevel.ocp.executor.model.file;

/**
 * The outcome of a directory permission check on a host: the user has the right, lacks it, or the
 * user or the directory does not exist there.
 */
public enum HostDirectoryPermissionCheckResult {
    HAS_PERMISSION,
    NO_PERMISSION,
    USER_NOT_EXIST,
    DIRECTORY_NOT_EXIST,
    ;
}
