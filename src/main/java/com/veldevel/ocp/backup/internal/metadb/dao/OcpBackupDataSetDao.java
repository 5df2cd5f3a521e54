/*
 * Declares the MyBatis mapper for backup data set rows: an Example criteria object drives count,
 * select, update and delete, with primary-key forms for single rows.
 */
package com.veldevel.ocp.backup.internal.metadb.dao;

import com.veldevel.ocp.backup.entity.OcpBackupDataSetEntity;
import com.veldevel.ocp.backup.entity.example.OcpBackupDataSetEntityExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OcpBackupDataSetDao {

    long countByExample(OcpBackupDataSetEntityExample example);

    int deleteByExample(OcpBackupDataSetEntityExample example);

    int deleteByPrimaryKey(Long id);

    int insert(OcpBackupDataSetEntity row);

    int insertSelective(OcpBackupDataSetEntity row);

    /**
     * Returns an empty list rather than null when no row meets the criteria.
     */
    List<OcpBackupDataSetEntity> selectByExample(OcpBackupDataSetEntityExample example);

    /**
     * Returns null when no row has this id.
     */
    OcpBackupDataSetEntity selectByPrimaryKey(Long id);

    int updateByExampleSelective(@Param("record") OcpBackupDataSetEntity row,
            @Param("example") OcpBackupDataSetEntityExample example);

    int updateByExample(@Param("record") OcpBackupDataSetEntity row,
            @Param("example") OcpBackupDataSetEntityExample example);

    int updateByPrimaryKeySelective(OcpBackupDataSetEntity row);

    int updateByPrimaryKey(OcpBackupDataSetEntity row);
}
