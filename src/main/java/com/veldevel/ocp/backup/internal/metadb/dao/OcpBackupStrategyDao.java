/*
 * Declares the MyBatis mapper for backup strategy rows, where an Example criteria object drives
 * count, select, update and delete and primary-key forms handle one row.
 */
package com.veldevel.ocp.backup.internal.metadb.dao;

import com.veldevel.ocp.backup.entity.OcpBackupStrategyEntity;
import com.veldevel.ocp.backup.entity.example.OcpBackupStrategyEntityExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OcpBackupStrategyDao {

    long countByExample(OcpBackupStrategyEntityExample example);

    int deleteByExample(OcpBackupStrategyEntityExample example);

    int deleteByPrimaryKey(Long id);

    int insert(OcpBackupStrategyEntity row);

    int insertSelective(OcpBackupStrategyEntity row);

    /**
     * Returns an empty list rather than null when no row meets the criteria.
     */
    List<OcpBackupStrategyEntity> selectByExample(OcpBackupStrategyEntityExample example);

    OcpBackupStrategyEntity selectByPrimaryKey(Long id);

    int updateByExampleSelective(@Param("record") OcpBackupStrategyEntity row,
            @Param("example") OcpBackupStrategyEntityExample example);

    int updateByExample(@Param("record") OcpBackupStrategyEntity row,
            @Param("example") OcpBackupStrategyEntityExample example);

    int updateByPrimaryKeySelective(OcpBackupStrategyEntity row);

    int updateByPrimaryKey(OcpBackupStrategyEntity row);
}
