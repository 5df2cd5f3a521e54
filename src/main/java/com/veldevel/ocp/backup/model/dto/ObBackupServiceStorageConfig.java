package com.veldevel.ocp.backup.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.veldevel.ocp.backup.constants.BackupConstants;
import com.veldevel.ocp.backup.enums.AgentType;
import com.veldevel.ocp.backup.enums.BackupServiceType;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

import org.apache.commons.lang3.StringUtils;

/**
 * The storage config of a backup strategy together with the service that writes the backups: the
 * cluster itself for physical backups, or a backup agent service (with its hosts) for logical
 * ones.
 */
@Data
@SuperBuilder
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ObBackupServiceStorageConfig extends ObBackupStorageConfig {

    private BackupServiceType serviceType;

    private Long serviceId;

    private String serviceName;

    private List<Long> hostIdList;

    /**
     * Wraps a storage config with no service set.
     */
    public ObBackupServiceStorageConfig(ObBackupStorageConfig storageConfig) {
        super(storageConfig);
    }

    /**
     * The storage config of a logical backup written by the given agent service on its hosts. A
     * null storage config leaves the storage fields unset.
     */
    public static ObBackupServiceStorageConfig fromLogical(Long serviceId, String serviceName,
        ObBackupStorageConfig storageConfig, List<Long> hostIdList) {
        ObBackupServiceStorageConfig config = storageConfig == null ? new ObBackupServiceStorageConfig()
            : new ObBackupServiceStorageConfig(storageConfig);
        config.setServiceType(BackupServiceType.BACKUP_RESTORE_SERVICE);
        config.setServiceId(serviceId);
        config.setServiceName(serviceName);
        config.setHostIdList(hostIdList);
        return config;
    }

    /**
     * The meta config name of the BACKUP agent of the service.
     */
    @JsonIgnore
    public String getBackupConfigName() {
        return String.format(BackupConstants.configNameFormat, serviceName, AgentType.BACKUP.getValue());
    }

    /**
     * Trims the service name and the data and log storage infos in place.
     */
    public void trim() {
        serviceName = StringUtils.trim(serviceName);
        if (getObBackupStorageBaseInfo() != null) {
            getObBackupStorageBaseInfo().trim();
        }
        if (getLogBackupStorageBaseInfo() != null) {
            getLogBackupStorageBaseInfo().trim();
        }
    }
}
