/*
 * Declares the MyBatis mapper for collect-file rows: an Example criteria object drives the count,
 * select, update and delete calls, and primary-key forms handle single rows, with the SQL bound to
 * these method names outside the interface.
 */
package com.veldevel.ocp.backup.internal.metadb.dao;

import com.veldevel.ocp.backup.entity.OcpBackupCollectFileEntity;
import com.veldevel.ocp.backup.entity.example.OcpBackupCollectFileEntityExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OcpBackupCollectFileDao {

    long countByExample(OcpBackupCollectFileEntityExample example);

    int deleteByExample(OcpBackupCollectFileEntityExample example);

    int deleteByPrimaryKey(Long id);

    int insert(OcpBackupCollectFileEntity row);

    int insertSelective(OcpBackupCollectFileEntity row);

    /**
     * Returns an empty list, not null, when no row meets the criteria.
     */
    List<OcpBackupCollectFileEntity> selectByExample(OcpBackupCollectFileEntityExample example);

    OcpBackupCollectFileEntity selectByPrimaryKey(Long id);

    int updateByExampleSelective(@Param("record") OcpBackupCollectFileEntity row,
            @Param("example") OcpBackupCollectFileEntityExample example);

    int updateByExample(@Param("record") OcpBackupCollectFileEntity row,
            @Param("example") OcpBackupCollectFileEntityExample example);

    int updateByPrimaryKeySelective(OcpBackupCollectFileEntity row);

    int updateByPrimaryKey(OcpBackupCollectFileEntity row);
}
