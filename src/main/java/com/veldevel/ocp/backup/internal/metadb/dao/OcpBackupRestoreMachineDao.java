/*
 * Declares the MyBatis mapper for backup, restore and archive agent machines, each picked out by
 * ip, port and a type string. Lists come filtered by role, status, region or config name, and each
 * update call changes one aspect of the machine matched by ip, port and type.
 */
package com.veldevel.ocp.backup.internal.metadb.dao;

import com.veldevel.ocp.backup.entity.OcpBackupRestoreMachineEntity;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OcpBackupRestoreMachineDao {

    List<OcpBackupRestoreMachineEntity> getBackupMachineList();

    List<OcpBackupRestoreMachineEntity> getAllBackupRestoreMachineList();

    List<OcpBackupRestoreMachineEntity> getRestoreMachineList();

    List<OcpBackupRestoreMachineEntity> getArchiveMachineList();

    List<String> getAllMachineList();

    /**
     * configName is a fourth filter beyond the three the method name lists.
     */
    List<OcpBackupRestoreMachineEntity> getMachineListByTypeAndStatusAndRegion(
            @Param("type") String type,
            @Param("status") String status,
            @Param("region") String region,
            @Param("configName") String configName);

    int insertBackupRestoreMachine(OcpBackupRestoreMachineEntity row);

    /**
     * Returns the number of rows changed, zero when no machine matches the ip, port and type; port
     * is passed as a String here, as in every call of this mapper.
     */
    int updateAgentServerStatus(@Param("ip") String ip,
                                @Param("port") String port,
                                @Param("type") String type,
                                @Param("status") String status);


    /**
     * Sets version and rpmVersion together on the machine matched by ip, port and type.
     */
    int updateAgentServerVersion(@Param("ip") String ip, @Param("port") String port,
                                 @Param("type") String type,
                                 @Param("version") String version,
                                 @Param("rpmVersion") String rpmVersion);

    int updateAgentServerConfig(@Param("ip") String ip, @Param("port") String port,
                                @Param("type") String type,
                                @Param("configName") String configName,
                                @Param("configVersion") String configVersion);

    List<OcpBackupRestoreMachineEntity> getOnlineMachineByConfigName(@Param("configName") String configName);

    List<OcpBackupRestoreMachineEntity> getMachineByConfigName(@Param("configName") String configName);

    /**
     * Returns a list because one ip and port can hold rows of several types; the variant with type
     * returns a single object, and MyBatis throws if more than one row matches it.
     */
    List<OcpBackupRestoreMachineEntity> getMachineByIpAndPort(@Param("ip") String ip,
                                                              @Param("port") String port);

    OcpBackupRestoreMachineEntity getMachineByIpAndPortAndType(@Param("ip") String ip,
                                                               @Param("port") String port,
                                                               @Param("type") String type);

    /**
     * Takes type first and then ip and port, unlike the update methods that end with type, so
     * callers must keep this order.
     */
    int deleteBackupRestoreMachine(@Param("type") String type,
                                   @Param("ip") String ip,
                                   @Param("port") String port);
}
