package com.veldevel.backup.core.obsdk.model;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A backup destination a tenant has used, as the cluster's backup storage info view shows it. The
 * extension holds the destination's extra attributes, such as a custom backup range.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObBackupStorageInfo {

    private String extension;
}
