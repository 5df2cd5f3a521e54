/*
 * Declares the MyBatis mapper over backup config meta items grouped by config name, with batch
 * insert and update that take a whole list bound under the name backupConfigMetaList.
 */
package com.veldevel.ocp.backup.internal.metadb.dao;

import com.veldevel.ocp.backup.entity.OcpBackupConfigMetaEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OcpBackupConfigMetaDao {
    /**
     * Returns one String for a config name and item; it is null when no row matches, and MyBatis
     * throws if several rows do.
     */
    String getBackupConfigValue(@Param("configName") String configName,
            @Param("configItem") String configItem);

    List<String> getBackupConfigList();

    List<OcpBackupConfigMetaEntity> getDefaultConfigList();

    List<OcpBackupConfigMetaEntity> getUserConfigItemList();

    List<OcpBackupConfigMetaEntity> getConfigListByConfigName(@Param("configName") String configName);

    int insertNewBackupConfigMetaInBatch(
            @Param("backupConfigMetaList") List<OcpBackupConfigMetaEntity> backupConfigMetaList);

    int updateBackupConfigMetaInBatch(
            @Param("backupConfigMetaList") List<OcpBackupConfigMetaEntity> backupConfigMetaList);

    int deleteBackupConfigByConfigName(@Param("configName") String configName);
}
