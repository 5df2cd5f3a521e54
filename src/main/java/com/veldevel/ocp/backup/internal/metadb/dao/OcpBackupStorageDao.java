/*
 * Declares the MyBatis mapper for backup storage rows: an Example criteria object drives count,
 * select, update and delete, with primary-key forms for single rows and a separate primary-key
 * update for physical log storage.
 */
package com.veldevel.ocp.backup.internal.metadb.dao;

import com.veldevel.ocp.backup.entity.OcpBackupStorageEntity;
import com.veldevel.ocp.backup.entity.example.OcpBackupStorageEntityExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OcpBackupStorageDao {

    long countByExample(OcpBackupStorageEntityExample example);

    int deleteByExample(OcpBackupStorageEntityExample example);

    int deleteByPrimaryKey(Long id);

    int insert(OcpBackupStorageEntity row);

    int insertSelective(OcpBackupStorageEntity row);

    List<OcpBackupStorageEntity> selectByExample(OcpBackupStorageEntityExample example);

    OcpBackupStorageEntity selectByPrimaryKey(Long id);

    int updateByExampleSelective(@Param("record") OcpBackupStorageEntity row,
            @Param("example") OcpBackupStorageEntityExample example);

    int updateByExample(@Param("record") OcpBackupStorageEntity row,
            @Param("example") OcpBackupStorageEntityExample example);

    int updateByPrimaryKeySelective(OcpBackupStorageEntity row);

    /**
     * Keyed by the entity's primary key like the other ByPrimaryKey updates; the int result counts
     * the rows changed.
     */
    int updatePhysicalLogStorageByPrimaryKey(OcpBackupStorageEntity row);

    int updateByPrimaryKey(OcpBackupStorageEntity row);
}
