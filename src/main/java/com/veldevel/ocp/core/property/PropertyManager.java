package com.veldevel.ocp.core.property;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * The platform settings the backup service reads by name. Each is read from the Spring environment at
 * every call, so a changed setting applies to the next call; each has a default.
 */
@Component
public class PropertyManager {

    @Autowired
    private Environment environment;

    /**
     * Seconds a data backup command may run on a cluster.
     */
    public int getBackupCommandTimout() {
        return environment.getProperty("ocp.backup.command.timeout-seconds", Integer.class, 600);
    }

    /**
     * The secret of the transparent data encryption key backups, in the caesar-base64 format of
     * {@code Encryptors.caesarBase64()}; empty when none is set.
     */
    public String getTdeEncryptSecretKey() {
        return environment.getProperty("ocp.backup.tde.encrypt-secret-key", "");
    }

    /**
     * The used fraction (0 to 1) of a backup agent host's log disk above which agent logs are cleaned.
     */
    public Double getBackupAgentLogDiskThreshold() {
        return environment.getProperty("ocp.backup.agent.log-disk-threshold", Double.class, 0.8);
    }

    /**
     * Days after which a backup agent's change-log files are cleaned.
     */
    public Integer getBackupAgentLiboblogExpiredDays() {
        return environment.getProperty("ocp.backup.agent.liboblog-expired-days", Integer.class, 7);
    }

    /**
     * Days back that a clean record query reaches when it names no time range.
     */
    public Integer getBackupCleanRecordQueryDefaultDays() {
        return environment.getProperty("ocp.backup.clean.record-query-default-days", Integer.class, 7);
    }

    /**
     * A file that replaces the bundled backup_agent_config_template.yaml; empty for the bundled one.
     */
    public String getBackupAgentConfigTemplateConfYamlFullPathName() {
        return environment.getProperty("ocp.backup.agent.config-template-yaml-path", "");
    }

    /**
     * A file that replaces the bundled backup_agent_ob_relations_config.yaml; empty for the bundled one.
     */
    public String getBackupAgentObRelationConfYamlFullPathName() {
        return environment.getProperty("ocp.backup.agent.ob-relations-yaml-path", "");
    }

    /**
     * The cloud that secondary (replicated) backups go to; empty when not set.
     */
    public String getSecondaryBackupTargetCloudName() {
        return environment.getProperty("ocp.backup.secondary.target-cloud-name", "");
    }

    /**
     * The location (region) within that cloud; empty when not set.
     */
    public String getSecondaryBackupTargetCloudLocation() {
        return environment.getProperty("ocp.backup.secondary.target-cloud-location", "");
    }

    /**
     * Whether an object storage endpoint without a scheme is called over HTTPS.
     */
    public boolean isInvokeSdkHttps() {
        return environment.getProperty("ocp.backup.storage.sdk-https", Boolean.class, true);
    }

    /**
     * Whether object storage endpoints may be custom domain names (CNAME).
     */
    public boolean isSupportCname() {
        return environment.getProperty("ocp.backup.storage.support-cname", Boolean.class, false);
    }

    public boolean isRestoreClusterVersionCheckEnabled() {
        return environment.getProperty("ocp.backup.restore.cluster-version-check.enabled", Boolean.class, true);
    }

    public boolean isRestoreTimePreCheckEnabled() {
        return environment.getProperty("ocp.backup.restore.time-pre-check.enabled", Boolean.class, true);
    }

    public boolean isArchiveStandbyTenantPreCheckEnabled() {
        return environment.getProperty("ocp.backup.archive-standby-tenant-pre-check.enabled", Boolean.class, true);
    }

    /**
     * Whether the named cluster is the one that holds the platform's own metadb. This program keeps its
     * metadb in MariaDB, outside every managed cluster, so no managed cluster is; no setting changes that,
     * as the answer exempts a cluster from its licence check.
     */
    public boolean isMetaCluster(String clusterName) {
        return false;
    }
}
