package com.veldevel.ocp.backup.internal.monitor.storage.model;

import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class NfsStorageInfo {

    private static final String NFS_URL_PREFIX = "file://";

    public NfsStorageInfo(@NotNull String nfsUrl) {
        this.nfsUrl = nfsUrl;
        this.absPath = nfsUrl.replace(NFS_URL_PREFIX, "");
    }

    private String nfsUrl;
    private String absPath;

}
