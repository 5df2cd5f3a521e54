package com.veldevel.ocp.backup.model.configuration;

import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.ocp.backup.constants.BackupConstants;
import com.veldevel.ocp.backup.entity.OcpBackupConfigMetaEntity;
import com.veldevel.ocp.backup.enums.AgentType;
import com.veldevel.ocp.backup.model.MetaDbConnectConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.ObjectStorageAccessKey;
import com.veldevel.ocp.backup.model.dto.request.ObBackupStorageParam;

import lombok.Data;

/**
 * One config item of a backup agent: its name, default and current value, and the rules of the
 * template for it (read-only, to be filled in by the user, may stay empty, taken from the backup
 * storage).
 */
@Data
public class AgentConfigItem implements Cloneable {

    /**
     * Item holding the storage type of a backup agent's storage.
     */
    public static final String STORE_TYPE = "store_type";

    /**
     * Item holding the complete storage URL.
     */
    public static final String URI = "uri";

    /**
     * Item holding the object storage endpoint.
     */
    public static final String ENDPOINT = "host";

    public static final String ACCESS_KEY_ID = "access_key_id";

    public static final String SECRET_ACCESS_KEY = "secret_access_key";

    private String name;

    private String defaultValue;

    private String currentValue;

    private AgentType agentType;

    private boolean readonly;

    private boolean needConfig;

    private boolean canBeEmpty;

    private boolean autoFillFromStorage;

    /**
     * An item holding the value stored in a meta config row.
     */
    public static AgentConfigItem fromConfigMeta(OcpBackupConfigMetaEntity configMeta) {
        AgentConfigItem item = new AgentConfigItem();
        item.setName(configMeta.getConfigItem());
        item.setCurrentValue(configMeta.getConfigValue());
        return item;
    }

    /**
     * Takes over the template's rules and default value; the item's own current value stays.
     */
    public void autoFillByTemplate(AgentConfigItem templateItem) {
        this.defaultValue = templateItem.getDefaultValue();
        this.readonly = templateItem.isReadonly();
        this.needConfig = templateItem.isNeedConfig();
        this.canBeEmpty = templateItem.isCanBeEmpty();
        this.autoFillFromStorage = templateItem.isAutoFillFromStorage();
        if (this.agentType == null) {
            this.agentType = templateItem.getAgentType();
        }
    }

    /**
     * The meta config row of this item for the service: the current value, or the default value
     * when no current value is set.
     */
    public OcpBackupConfigMetaEntity convert(String serviceName) {
        return toConfigMeta(serviceName, currentValue != null ? currentValue : defaultValue);
    }

    /**
     * The meta config row of this item with its value taken from the storage, or null when the
     * storage does not give this item a value (e.g. an access key of file storage).
     */
    public OcpBackupConfigMetaEntity autoFillStorageItemsAndConvert(String serviceName,
            ObBackupStorageParam obBackupStorageParam) {
        ObBackupStorageBaseInfo storage = obBackupStorageParam.getObBackupStorageBaseInfo();
        if (storage == null || storage.getBackupStorageType() == null) {
            return null;
        }
        ObjectStorageAccessKey accessKey = storage.getObjectStorageAccessKey();
        String value;
        switch (name) {
            case STORE_TYPE:
                value = storage.getBackupStorageType().getValue();
                break;
            case URI:
                value = storage.getCompleteStorageUrl();
                break;
            case ENDPOINT:
                value = storage.getBackupStorageType() == BackupStorageType.BACKUP_STORAGE_FILE || accessKey == null
                        ? null : accessKey.getEndpoint();
                break;
            case ACCESS_KEY_ID:
                value = storage.getBackupStorageType() == BackupStorageType.BACKUP_STORAGE_FILE || accessKey == null
                        ? null : accessKey.getAccessKeyId();
                break;
            case SECRET_ACCESS_KEY:
                value = storage.getBackupStorageType() == BackupStorageType.BACKUP_STORAGE_FILE || accessKey == null
                        ? null : accessKey.getAccessKeySecret();
                break;
            default:
                value = null;
        }
        return value == null ? null : toConfigMeta(serviceName, value);
    }

    /**
     * Sets the defaults of the items that tell an agent where this platform is: its API URL and
     * its metadb, in which the agent keeps its task records. Other items are left alone.
     */
    public void transferForDefaultTemplate(String apiUrl, String host, Integer port, String clusterName,
            String tenantName, String userName, String password) {
        if (MetaDbConnectConfig.API_URL_ITEMS.contains(name)) {
            defaultValue = apiUrl;
        } else if (MetaDbConnectConfig.HOST_ITEMS.contains(name)) {
            defaultValue = host;
        } else if (MetaDbConnectConfig.PORT_ITEMS.contains(name)) {
            defaultValue = port == null ? null : String.valueOf(port);
        } else if (MetaDbConnectConfig.CLUSTER_ITEMS.contains(name)) {
            defaultValue = clusterName;
        } else if (MetaDbConnectConfig.TENANT_ITEMS.contains(name)) {
            defaultValue = tenantName;
        } else if (MetaDbConnectConfig.USER_ITEMS.contains(name)) {
            defaultValue = userName;
        } else if (MetaDbConnectConfig.PASSWORD_ITEMS.contains(name)) {
            defaultValue = password;
        }
    }

    @Override
    public AgentConfigItem clone() {
        try {
            return (AgentConfigItem) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    private OcpBackupConfigMetaEntity toConfigMeta(String serviceName, String value) {
        OcpBackupConfigMetaEntity configMeta = new OcpBackupConfigMetaEntity();
        // Meta rows are named per agent type, e.g. "svc_BACKUP", as their readers look them up.
        configMeta.setConfigName(String.format(BackupConstants.configNameFormat, serviceName, agentType.getValue()));
        configMeta.setConfigItem(name);
        configMeta.setConfigValue(value);
        return configMeta;
    }
}
