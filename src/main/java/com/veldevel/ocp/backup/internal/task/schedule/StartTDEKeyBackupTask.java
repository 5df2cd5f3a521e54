package com.veldevel.ocp.backup.internal.task.schedule;

import com.veldevel.backup.core.obsdk.option.TDEBackupOption;
import com.veldevel.ocp.backup.internal.BackupOcpMetaDaoManager;
import com.veldevel.ocp.backup.internal.operation.BackupStorageConverter;
import com.veldevel.ocp.backup.internal.operation.PhysicalBackupOpsServiceFactory;
import com.veldevel.ocp.backup.internal.strategy.BackupStrategyServiceImpl;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.tenant.model.TenantTdeInfo;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;

@Slf4j
public class StartTDEKeyBackupTask implements Subtask {

    @Override
    public String getName() {
        return "Start TDE Key Backup";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public Context run(Context context) {
        String obVersion = context.get(ContextKey.OB_VERSION);
        if (ObSdkUtils.versionBefore(obVersion, "4.0.0.0")) {
            return context;
        }

        Long clusterId = Long.parseLong(context.get(ContextKey.CLUSTER_ID));
        Long obClusterId = Long.parseLong(context.get(ContextKey.OB_CLUSTER_ID));
        String clusterName = context.get("obClusterName");

        // Only the keys of this map are used, each parsed as an OB tenant id; the values are
        // ignored, and a non-numeric key makes Long.parseLong throw.
        @SuppressWarnings("unchecked")
        Map<String, String> dataSetIncIdStrMap =
            JsonUtils.fromJson(context.get("dataSetIncIdMap"), Map.class);

        PropertyManager propertyManager = Beans.propertyManager();
        BackupOcpMetaDaoManager backupOcpMetaDaoManager =
            BeanUtils.getBean(BackupOcpMetaDaoManager.class);
        PhysicalBackupOpsServiceFactory physicalBackupOpsServiceFactory =
            BeanUtils.getBean(PhysicalBackupOpsServiceFactory.class);
        BackupStrategyServiceImpl backupStrategyService =
            BeanUtils.getBean(BackupStrategyServiceImpl.class);

        List<OcpBackupStrategy> backupStrategyList = backupStrategyService
            .getStrategyList(clusterId);
        // A strategy with a null tenant id is stored under key 0L and acts as the cluster-level
        // default; Collectors.toMap throws IllegalStateException if two strategies share a key.
        Map<Long, OcpBackupStrategy> backupStrategyMap = backupStrategyList.stream()
            .collect(Collectors.toMap(
                t -> Optional.ofNullable(t.getTenantId()).orElse(0L),
                Function.identity()));

        List<TenantTdeInfo> tenantTdeInfoList = backupOcpMetaDaoManager
            .listTenantTdeInfo(clusterId);
        // Keyed by OB tenant id so it can be matched against the data set keys; a duplicate OB
        // tenant id makes toMap throw.
        Map<Long, TenantTdeInfo> tenantTdeInfoMap = tenantTdeInfoList.stream()
            .collect(Collectors.toMap(TenantTdeInfo::getObTenantId, Function.identity()));

        for (Map.Entry<String, String> entry : dataSetIncIdStrMap.entrySet()) {
            Long obTenantId = Long.parseLong(entry.getKey());

            TenantTdeInfo tenantTdeInfo = tenantTdeInfoMap.get(obTenantId);
            // Tenants with no TDE record, or with TDE turned off, get no key backup.
            if (tenantTdeInfo == null || !tenantTdeInfo.getTdeEnabled()) {
                continue;
            }

            // The lookup uses the OCP tenant id, not the OB tenant id, and falls back to the 0L
            // cluster-level strategy; the result is null when neither exists.
            OcpBackupStrategy backupStrategy = backupStrategyMap
                .getOrDefault(tenantTdeInfo.getTenantId(), backupStrategyMap.get(0L));

            ObBackupStorageBaseInfo backupStorage;
            if (backupStrategy != null) {
                backupStorage = backupStrategy.getObBackupServiceStorageConfig()
                    .getObBackupStorageBaseInfo();
            } else {
                // With no strategy at all, the storage comes from the context's storageBaseInfo
                // JSON.
                backupStorage = JsonUtils.fromJson(context.get("storageBaseInfo"),
                    ObBackupStorageBaseInfo.class);
            }

            // The name depends only on triggerTime, so every tenant in one run gets the same name;
            // for example, triggerTime "123" gives "tde_encryption_123".
            String tde = String.format("tde_encryption_%d",
                Long.parseLong(context.get("triggerTime")));
            log.info("Generate tde key name: {}", tde);

            // Gives a path of the form
            // storageUrl/clusterName/obClusterId/tenant_incarnation_1/obTenantId/data/tde_encryption_<triggerTime>.
            String tdeKeyUrl = StringUtils.join(new Object[] {backupStorage.getSanitizedStorageUrl(),
                    clusterName, obClusterId, "tenant_incarnation_1", obTenantId, "data", tde},
                    "/");

            // The password is the TDE secret from PropertyManager, decrypted with the caesarBase64
            // encryptor again for each tenant.
            TDEBackupOption option = TDEBackupOption.builder()
                .backupKeyPath(BackupStorageConverter.formatTdeKeyBackupStorage(backupStorage, tdeKeyUrl))
                .password(
                        Encryptors.caesarBase64().decrypt(propertyManager.getTdeEncryptSecretKey()))
                .build();
            // The call takes the tenant name, not an id, together with the OCP cluster id.
            physicalBackupOpsServiceFactory.startTdeKeyBackup(clusterId,
                tenantTdeInfo.getTenantName(), option);
        }

        return context;
    }

    @Override
    public Context rollback(Context context) {
        log.info("do nothing in rollback!");
        return context;
    }

    @Override
    public void cancel() {
    }
}
