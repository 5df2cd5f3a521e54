/*
 * Declares the MyBatis mapper for backup and restore config rows, looked up by id, by config name
 * and type, or by type and region.
 */
package com.veldevel.ocp.backup.internal.metadb.dao;

import com.veldevel.ocp.backup.entity.OcpBackupRestoreConfigEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OcpBackupRestoreConfigDao {

    List<OcpBackupRestoreConfigEntity> getBackupRestoreConfigList();

    int insertBackupRestoreConfig(OcpBackupRestoreConfigEntity row);

    /**
     * The id is an int here while getBackupRestoreConfigByConfigId takes a Long, and the void
     * result discards the deleted-row count.
     */
    void deleteBackupRestoreConfigById(@Param("id") int id);

    int updateBackupRestoreConfig(OcpBackupRestoreConfigEntity row);

    List<String> getConfigNameListByType(@Param("type") String type);

    /**
     * A single-object return gives null when nothing matches, and MyBatis throws if the name and
     * type match more than one row.
     */
    OcpBackupRestoreConfigEntity getBackupRestoreConfigByConfigNameAndType(
            @Param("configName") String configName,
            @Param("type") String type);

    List<OcpBackupRestoreConfigEntity> getBackupRestoreConfigByTypeAndRegion(
                                                                            @Param("type") String type,
                                                                            @Param("region") String region);

    OcpBackupRestoreConfigEntity getBackupRestoreConfigByConfigId(@Param("id") Long id);

    /**
     * Takes region before type, the reverse of getBackupRestoreConfigByTypeAndRegion, so
     * positional arguments must follow each signature.
     */
    List<OcpBackupRestoreConfigEntity> getConfigListByRegion(@Param("region") String region, @Param("type") String type);

}
