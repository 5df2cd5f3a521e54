/*
 * Declares the MyBatis mapper for backup and restore service rows: an Example criteria object
 * drives count, select, update and delete, and primary-key forms cover single rows.
 */
package com.veldevel.ocp.backup.internal.metadb.dao;

import com.veldevel.ocp.backup.entity.OcpBackupRestoreServiceEntity;
import com.veldevel.ocp.backup.entity.example.OcpBackupRestoreServiceEntityExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OcpBackupRestoreServiceDao {

    long countByExample(OcpBackupRestoreServiceEntityExample example);

    int deleteByExample(OcpBackupRestoreServiceEntityExample example);

    int deleteByPrimaryKey(Long id);

    int insert(OcpBackupRestoreServiceEntity row);

    int insertSelective(OcpBackupRestoreServiceEntity row);

    /**
     * Returns an empty list rather than null when no row meets the criteria.
     */
    List<OcpBackupRestoreServiceEntity> selectByExample(OcpBackupRestoreServiceEntityExample example);

    OcpBackupRestoreServiceEntity selectByPrimaryKey(Long id);

    int updateByExampleSelective(@Param("record") OcpBackupRestoreServiceEntity row,
            @Param("example") OcpBackupRestoreServiceEntityExample example);

    int updateByExample(@Param("record") OcpBackupRestoreServiceEntity row,
            @Param("example") OcpBackupRestoreServiceEntityExample example);

    int updateByPrimaryKeySelective(OcpBackupRestoreServiceEntity row);

    int updateByPrimaryKey(OcpBackupRestoreServiceEntity row);
}
