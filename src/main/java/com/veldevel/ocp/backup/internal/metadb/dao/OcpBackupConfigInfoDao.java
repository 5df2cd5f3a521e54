/*
 * Declares the MyBatis mapper that reads and writes backup config info rows keyed by OB region
 * name and a type string.
 */
package com.veldevel.ocp.backup.internal.metadb.dao;

import com.veldevel.ocp.backup.entity.OcpBackupConfigInfoEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OcpBackupConfigInfoDao {

    /**
     * A single-object return gives null when no row matches, and MyBatis throws if the query
     * yields more than one row.
     */
    OcpBackupConfigInfoEntity getConfigInfoByObRegionNameAndType(@Param("obRegion") String obRegion,
            @Param("type") String type);

    List<OcpBackupConfigInfoEntity> getConfigInfoList(@Param("type") String type);

    void updateObClusterId(@Param("obRegionName") String obRegionName,
            @Param("obClusterId") Long obClusterId);

    void insertBackupConfigInfo(OcpBackupConfigInfoEntity record);

    void deleteByCluster(@Param("obRegionName") String obRegionName);

}
