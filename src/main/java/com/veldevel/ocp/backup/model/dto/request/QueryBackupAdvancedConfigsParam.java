package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.backup.core.enums.BackupStorageType;

import org.apache.commons.lang3.Validate;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Query of the advanced destination settings a cluster offers for a storage type.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QueryBackupAdvancedConfigsParam {

    private Long clusterId;

    private BackupStorageType storageType;

    /**
     * Both the cluster and the storage type are required.
     */
    public void validate() {
        Validate.notNull(clusterId, "clusterId is null");
        Validate.notNull(storageType, "storageType is null");
    }
}
