/*
 * Declares the MyBatis mapper for sampling-inspect rows, where an Example criteria object drives
 * count, select, update and delete and the primary-key forms address one row.
 */
package com.veldevel.ocp.backup.internal.metadb.dao;

import com.veldevel.ocp.backup.entity.OcpBackupSamplingInspectEntity;
import com.veldevel.ocp.backup.entity.example.OcpBackupSamplingInspectEntityExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OcpBackupSamplingInspectDao {

    long countByExample(OcpBackupSamplingInspectEntityExample example);

    int deleteByExample(OcpBackupSamplingInspectEntityExample example);

    int deleteByPrimaryKey(Long id);

    int insert(OcpBackupSamplingInspectEntity row);

    int insertSelective(OcpBackupSamplingInspectEntity row);

    /**
     * Returns an empty list, not null, when the criteria match nothing.
     */
    List<OcpBackupSamplingInspectEntity> selectByExample(OcpBackupSamplingInspectEntityExample example);

    OcpBackupSamplingInspectEntity selectByPrimaryKey(Long id);

    int updateByExampleSelective(@Param("record") OcpBackupSamplingInspectEntity row,
            @Param("example") OcpBackupSamplingInspectEntityExample example);

    int updateByExample(@Param("record") OcpBackupSamplingInspectEntity row,
            @Param("example") OcpBackupSamplingInspectEntityExample example);

    int updateByPrimaryKeySelective(OcpBackupSamplingInspectEntity row);

    int updateByPrimaryKey(OcpBackupSamplingInspectEntity row);
}
