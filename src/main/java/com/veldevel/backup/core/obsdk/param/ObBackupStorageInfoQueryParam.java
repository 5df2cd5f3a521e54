package com.veldevel.backup.core.obsdk.param;

import lombok.Data;

/**
 * Looks up the backup storage info of a tenant, optionally for one destination path.
 */
@Data
public class ObBackupStorageInfoQueryParam {

    private Long tenantId;

    private String path;
}
