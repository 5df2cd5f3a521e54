/*
 * Assembles the inputs for updating an OceanBase backup strategy by pairing the stored strategy
 * with the requested one. buildUpdateEnv converts the backup object and request param into a
 * strategy entity, and builds a query from that entity. It loads the matching stored row as the
 * old strategy and converts the param again into the new strategy. The entity, query, both
 * strategies and an empty task id list travel together in one StrategyUpdateEnv for the later
 * update steps.
 */
package com.veldevel.ocp.backup.internal.strategy.helper;

import com.veldevel.ocp.backup.entity.OcpBackupStrategyEntity;
import com.veldevel.ocp.backup.entity.example.OcpBackupStrategyEntityExample;
import com.veldevel.ocp.backup.enums.BackupPurposeType;
import com.veldevel.ocp.backup.internal.metadb.dao.OcpBackupStrategyDao;
import com.veldevel.ocp.backup.internal.strategy.model.StrategyUpdateEnv;
import com.veldevel.ocp.backup.internal.utils.BackupModelConvertService;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.backup.model.dto.request.ObBackupStrategyParam;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class StrategyEnvBuilder {

    /**
     * Supplies every model conversion used here: backup object, param to entity, param to DTO, and
     * entity to DTO.
     */
    @Autowired
    private BackupModelConvertService backupModelConvertService;

    @Autowired
    private OcpBackupStrategyDao ocpBackupStrategyDao;

    /**
     * Builds the lookup for the stored strategy of the same cluster and backup dimension, limited
     * to rows of the BACKUP purpose type.
     */
    private OcpBackupStrategyEntityExample convertToEntityExampleFromEntity(OcpBackupStrategyEntity strategyEntity) {
        OcpBackupStrategyEntityExample entityExample = new OcpBackupStrategyEntityExample();
        OcpBackupStrategyEntityExample.Criteria criteria = entityExample.createCriteria()
                .andClusterIdEqualTo(strategyEntity.getClusterId())
                .andBackupDimensionEqualTo(strategyEntity.getBackupDimension())
                .andTypeEqualTo(BackupPurposeType.BACKUP.getValue());
        // A null tenant id is matched with IS NULL rather than equality, since SQL equality
        // against null matches no row; an entity without a tenant thus finds rows whose tenant id
        // is null.
        if (strategyEntity.getObTenantId() != null) {
            criteria.andObTenantIdEqualTo(strategyEntity.getObTenantId());
        } else {
            criteria.andObTenantIdIsNull();
        }
        return entityExample;
    }

    public StrategyUpdateEnv buildUpdateEnv(ObBackupObject obBackupObject, ObBackupStrategyParam param, String user) {
        OcpBackupObject ocpBackupObject = backupModelConvertService.convertToOcpBackupObject(obBackupObject);
        OcpBackupStrategyEntity entity =
                backupModelConvertService.convertToOcpBackupStrategyEntityFromParam(ocpBackupObject, param);
        OcpBackupStrategyEntityExample entityExample = convertToEntityExampleFromEntity(entity);
        // get(0) needs at least one match. An empty result makes List.get throw
        // IndexOutOfBoundsException, and with several matches only the first row becomes the old
        // strategy.
        List<OcpBackupStrategyEntity> ocpBackupStrategyEntities = ocpBackupStrategyDao.selectByExample(entityExample);
        OcpBackupStrategy oldStrategy = backupModelConvertService
                .convertToOcpBackupStrategyFromEntity(ocpBackupStrategyEntities.get(0));
        OcpBackupStrategy newStrategy = backupModelConvertService
                .convertToOcpBackupStrategyFromParam(ocpBackupObject, param);
        // Copies the stored strategy's enabled flag onto the new entity, so the entity written
        // later keeps the existing schedule state instead of one taken from the param.
        entity.setIsBackupScheduleEnabled(oldStrategy.isBackupEnabled());
        return StrategyUpdateEnv.builder()
                .param(param)
                .obBackupObject(obBackupObject)
                .user(user)
                .strategyEntity(entity)
                .entityExample(entityExample)
                .oldStrategy(oldStrategy)
                .newStrategy(newStrategy)
                .taskIdList(new ArrayList<>())
                .build();
    }
}
