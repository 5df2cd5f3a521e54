/*
 * Reads and writes backup metadata in two tables, physical backup data sets and collected backup
 * files, through the two injected DAOs, which are the class's only state. insertDataSet creates a
 * data set in BEGINNING status and returns its id. That id is then passed to the single-field
 * update methods as the backup moves forward, while updateClusterDataSet rewrites a whole loaded
 * entity in one call. Collected-file rows are found by cluster, OB cluster, OB tenant, file type
 * and path. insertBackupCollectFileMeta inserts or revives such a row, and the other file methods
 * change, list or delete rows by id or by that key.
 */
package com.veldevel.ocp.backup.internal.data.meta;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.enums.DataBackupMode;
import com.veldevel.ocp.backup.entity.OcpBackupCollectFileEntity;
import com.veldevel.ocp.backup.entity.OcpBackupDataSetEntity;
import com.veldevel.ocp.backup.entity.example.OcpBackupCollectFileEntityExample;
import com.veldevel.ocp.backup.entity.example.OcpBackupDataSetEntityExample;
import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.enums.BackupPurposeType;
import com.veldevel.ocp.backup.enums.DataBackupTaskStatus;
import com.veldevel.ocp.backup.internal.enums.BackupFileCollectState;
import com.veldevel.ocp.backup.internal.enums.BackupFileStatus;
import com.veldevel.ocp.backup.internal.enums.BackupFileType;
import com.veldevel.ocp.backup.internal.enums.BackupTaskTriggerType;
import com.veldevel.ocp.backup.internal.metadb.dao.OcpBackupCollectFileDao;
import com.veldevel.ocp.backup.internal.metadb.dao.OcpBackupDataSetDao;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class PhysicalBackupFileMetaManager {

    @Autowired
    private OcpBackupDataSetDao ocpBackupDataSetDao;

    @Autowired
    private OcpBackupCollectFileDao ocpBackupCollectFileDao;

    /**
     * Builds a new physical-backup data set with purpose BACKUP and status BEGINNING, storing the
     * dimension and data backup mode as enum names and the trigger type by its value.
     */
    public Long insertDataSet(Long clusterId, Long obClusterId, Long tenantId, Long obTenantId,
            BackupDimension backupDimension, BackupTaskTriggerType triggerType,
            DataBackupMode dataBackupMode) {
        OcpBackupDataSetEntity dataSet = new OcpBackupDataSetEntity();
        dataSet.setClusterId(clusterId);
        dataSet.setObClusterId(obClusterId);
        dataSet.setTenantId(tenantId);
        dataSet.setObTenantId(obTenantId);
        dataSet.setBackupMode(BackupMode.PHYSICAL_BACKUP.getValue());
        dataSet.setDimension(backupDimension.name());
        dataSet.setTriggerMode(triggerType.getValue());
        dataSet.setDataBackupMode(dataBackupMode.name());
        dataSet.setStatus(DataBackupTaskStatus.BEGINNING.getPhysicalValue());
        dataSet.setBackupPurposeType(BackupPurposeType.BACKUP.getValue());
        log.info("insertClusterDataSet, dataSet={}", dataSet);
        // The selective insert writes only the fields set above, so backup set id, data version,
        // checkpoint and the times stay unset until the update methods fill them.
        ocpBackupDataSetDao.insertSelective(dataSet);
        // Returns the id held by the entity after the insert, which is non-null only if the insert
        // writes the generated key back into it.
        return dataSet.getId();
    }

    public OcpBackupDataSetEntity getDataSet(Long id) {
        return ocpBackupDataSetDao.selectByPrimaryKey(id);
    }

    /**
     * Overwrites a data set that the caller has already loaded, usually through getDataSet, since
     * every column is written back from this entity.
     */
    public void updateClusterDataSet(OcpBackupDataSetEntity dataSet, Long backupSetId, Long dataVersion,
            OffsetDateTime snapshotVersionTime,
            DataBackupTaskStatus status, OffsetDateTime startTime,
            OffsetDateTime endTime) {
        dataSet.setBackupSetId(backupSetId);
        dataSet.setStatus(status.getPhysicalValue());
        // A null data version keeps whatever version the entity already carries, unlike the three
        // times below, where null clears the stored value.
        if (dataVersion != null) {
            dataSet.setDataVersion(dataVersion);
        }
        if (snapshotVersionTime != null) {
            dataSet.setCheckpoint(Date.from(snapshotVersionTime.toInstant()));
        } else {
            dataSet.setCheckpoint(null);
        }
        if (startTime != null) {
            dataSet.setStartTime(Date.from(startTime.toInstant()));
        } else {
            dataSet.setStartTime(null);
        }
        if (endTime != null) {
            dataSet.setEndTime(Date.from(endTime.toInstant()));
        } else {
            dataSet.setEndTime(null);
        }
        // The update time is stamped here because the full update below would otherwise write back
        // the stale value loaded with the entity.
        dataSet.setUpdateTime(Date.from(Instant.now()));
        // The non-selective update writes every column, including nulls, so fields the caller
        // never loaded or set are cleared in the row.
        ocpBackupDataSetDao.updateByPrimaryKey(dataSet);
    }

    /**
     * This and the following setters build an entity holding only the id and one field, so the
     * selective update changes just that column and leaves the rest of the row untouched.
     */
    public void updateClusterDataSet(Long id, Long backupSetId) {
        OcpBackupDataSetEntity dataSet = new OcpBackupDataSetEntity();
        dataSet.setId(id);
        dataSet.setBackupSetId(backupSetId);
        ocpBackupDataSetDao.updateByPrimaryKeySelective(dataSet);
    }

    public void updateDataSetDataVersion(Long id, Long dataVersion) {
        OcpBackupDataSetEntity dataSet = new OcpBackupDataSetEntity();
        dataSet.setId(id);
        dataSet.setDataVersion(dataVersion);
        ocpBackupDataSetDao.updateByPrimaryKeySelective(dataSet);
    }

    public void updateDataSetStatus(Long id, DataBackupTaskStatus status) {
        OcpBackupDataSetEntity dataSet = new OcpBackupDataSetEntity();
        dataSet.setId(id);
        dataSet.setStatus(status.getPhysicalValue());
        ocpBackupDataSetDao.updateByPrimaryKeySelective(dataSet);
    }

    public void updateDataSetCheckpoint(Long id, OffsetDateTime snapshotVersionTime) {
        OcpBackupDataSetEntity dataSet = new OcpBackupDataSetEntity();
        dataSet.setId(id);
        // snapshotVersionTime must be non-null here; unlike updateClusterDataSet there is no null
        // branch, and toInstant would be called on null.
        dataSet.setCheckpoint(Date.from(snapshotVersionTime.toInstant()));
        ocpBackupDataSetDao.updateByPrimaryKeySelective(dataSet);
    }

    public void updateDataSetStartTime(Long id, OffsetDateTime startTime) {
        OcpBackupDataSetEntity dataSet = new OcpBackupDataSetEntity();
        dataSet.setId(id);
        dataSet.setStartTime(Date.from(startTime.toInstant()));
        ocpBackupDataSetDao.updateByPrimaryKeySelective(dataSet);
    }

    public void updateDataSetEndTime(Long id, OffsetDateTime endTime) {
        OcpBackupDataSetEntity dataSet = new OcpBackupDataSetEntity();
        dataSet.setId(id);
        dataSet.setEndTime(Date.from(endTime.toInstant()));
        ocpBackupDataSetDao.updateByPrimaryKeySelective(dataSet);
    }

    /**
     * update data set backup size
     */
    public void updateDataSetSize(Long clusterId, Long obClusterId, Long obTenantId, Long backupSetId,
            BackupDimension dimension, Double size) {
        // Sets the backup size on every data set row matching the cluster, OB cluster, backup set
        // and dimension, and narrows to one tenant only when a tenant is given.
        log.debug("clusterId={}, obCLusterId={}, obTenantId={}, backupSetId={}, dimension={}, size={}", clusterId,
                obClusterId, obTenantId, backupSetId, dimension, size);
        OcpBackupDataSetEntityExample example = new OcpBackupDataSetEntityExample();

        OcpBackupDataSetEntityExample.Criteria criteria = example.createCriteria();
        criteria
                .andClusterIdEqualTo(clusterId)
                .andObClusterIdEqualTo(obClusterId)
                .andBackupSetIdEqualTo(backupSetId)
                .andDimensionEqualTo(dimension.name());
        // For a Long, isNotEmpty only checks for null, so a null obTenantId drops the tenant
        // filter. Example: a cluster-level call with tenant null updates rows of all tenants
        // sharing that backup set id and dimension.
        if (ObjectUtils.isNotEmpty(obTenantId)) {
            criteria.andObTenantIdEqualTo(obTenantId);
        }
        OcpBackupDataSetEntity dataSet = new OcpBackupDataSetEntity();
        // size is unboxed by BigDecimal.valueOf(double), so it must not be null.
        dataSet.setDataBackupSize(BigDecimal.valueOf(size));
        ocpBackupDataSetDao.updateByExampleSelective(dataSet, example);
    }

    public void insertBackupCollectFileMeta(Long clusterId, Long obClusterId, Long obTenantId,
            BackupFileType backupFileType, BackupFileCollectState collectState, String filePath) {
        OcpBackupCollectFileEntityExample example = new OcpBackupCollectFileEntityExample();
        example.createCriteria()
                .andClusterIdEqualTo(clusterId)
                .andObClusterIdEqualTo(obClusterId)
                .andObTenantIdEqualTo(obTenantId)
                .andFileTypeEqualTo(backupFileType.getValue())
                .andFilePathEqualTo(filePath);
        // Only the first match is used if several rows share the same key.
        List<OcpBackupCollectFileEntity> files = ocpBackupCollectFileDao.selectByExample(example);
        if (CollectionUtils.isEmpty(files)) {
            OcpBackupCollectFileEntity fileCollect = new OcpBackupCollectFileEntity();
            fileCollect.setClusterId(clusterId);
            fileCollect.setObClusterId(obClusterId);
            fileCollect.setObTenantId(obTenantId);
            fileCollect.setFileType(backupFileType.getValue());
            fileCollect.setFilePath(filePath);
            // New rows always start as VALID, with the caller's collect state.
            fileCollect.setStatus(BackupFileStatus.VALID.getValue());
            fileCollect.setCollectState(collectState.getValue());
            ocpBackupCollectFileDao.insertSelective(fileCollect);
            log.debug("insertBackupFileCollectMeta={}", fileCollect);
        } else {
            OcpBackupCollectFileEntity file = files.get(0);
            // update the status of file, if the status of the file is not valid
            if (!StringUtils.equals(file.getStatus(), BackupFileStatus.VALID.getValue())) {
                OcpBackupCollectFileEntity updateFile = new OcpBackupCollectFileEntity();
                updateFile.setId(file.getId());
                updateFile.setStatus(BackupFileStatus.VALID.getValue());
                updateFile.setCollectState(collectState.getValue());
                ocpBackupCollectFileDao.updateByPrimaryKeySelective(updateFile);
                log.debug("update backup file id={} status valid", file.getId());
            }
        }
    }

    /**
     * update file size and collect state if the file exists in table, otherwise do nothing
     */
    public void updateBackupCollectFileSize(Long clusterId, Long obClusterId, Long obTenantId,
            BackupFileType backupFileType, String filePath,
            String collectState, Double size) {
        log.debug("clusterId={}, obCLusterId={}, obTenantId={}, filePath={}, size={}", clusterId,
                obClusterId, obTenantId, filePath, size);
        OcpBackupCollectFileEntityExample example = new OcpBackupCollectFileEntityExample();
        example.createCriteria()
                .andClusterIdEqualTo(clusterId)
                .andObClusterIdEqualTo(obClusterId)
                .andObTenantIdEqualTo(obTenantId)
                .andFileTypeEqualTo(backupFileType.getValue())
                .andFilePathEqualTo(filePath);
        // The entity carries no id, so the selective update-by-example applies size and collect
        // state to every row matching the key; zero matches change nothing, and a null
        // collectState leaves the stored state unchanged.
        OcpBackupCollectFileEntity fileCollect = new OcpBackupCollectFileEntity();
        fileCollect.setFileSize(BigDecimal.valueOf(size));
        fileCollect.setCollectState(collectState);
        ocpBackupCollectFileDao.updateByExampleSelective(fileCollect, example);
        log.debug(
                "updateBackupCollectFileSize, clusterId={}, obClusterId={}, obTenantId={}, fileType={}, ilePath={}, size={}",
                clusterId,
                obClusterId, obTenantId, backupFileType.getValue(), filePath, size);
    }

    /**
     * Changes only the status column of one row by id, for example to mark a collected file as no
     * longer valid.
     */
    public void updateBackupCollectFileStatus(Long id, BackupFileStatus backupFileStatus) {
        OcpBackupCollectFileEntity fileCollect = new OcpBackupCollectFileEntity();
        fileCollect.setId(id);
        fileCollect.setStatus(backupFileStatus.getValue());
        ocpBackupCollectFileDao.updateByPrimaryKeySelective(fileCollect);
        log.debug("updateBackupCollectFileStatus, id={}, status={}", id, backupFileStatus.getValue());
    }

    /**
     * Writes size and collect state together for one row by id; size must be non-null because it
     * is unboxed into a BigDecimal.
     */
    public void updateBackupCollectFile(Long id, Double size, BackupFileCollectState backupFileCollectState) {
        OcpBackupCollectFileEntity fileCollect = new OcpBackupCollectFileEntity();
        fileCollect.setId(id);
        fileCollect.setFileSize(BigDecimal.valueOf(size));
        fileCollect.setCollectState(backupFileCollectState.getValue());
        ocpBackupCollectFileDao.updateByPrimaryKeySelective(fileCollect);
        log.debug("updateBackupCollectFileState, id={}, size={}, status={}", id, size,
                backupFileCollectState.getValue());
    }

    /**
     * Removes the row outright, unlike the status update, which keeps the row under a new status.
     */
    public void deleteBackupCollectFile(Long id) {
        ocpBackupCollectFileDao.deleteByPrimaryKey(id);
    }

    /**
     * Lists files of one type and status in a cluster. The tenant and path filters are applied
     * only when those arguments are given.
     */
    public List<OcpBackupCollectFileEntity> getBackupFileCollectList(Long clusterId, Long obClusterId, Long obTenantId,
            BackupFileType backupFileType, BackupFileStatus backupFileStatus, String filePath) {
        OcpBackupCollectFileEntityExample example = new OcpBackupCollectFileEntityExample();
        OcpBackupCollectFileEntityExample.Criteria criteria = example.createCriteria();
        criteria
                .andClusterIdEqualTo(clusterId)
                .andObClusterIdEqualTo(obClusterId)
                .andFileTypeEqualTo(backupFileType.getValue())
                .andStatusEqualTo(backupFileStatus.getValue());
        // A null obTenantId returns matching files of all tenants in the cluster.
        if (ObjectUtils.isNotEmpty(obTenantId)) {
            criteria.andObTenantIdEqualTo(obTenantId);
        }
        if (StringUtils.isNotEmpty(filePath)) {
            // The path is matched as a substring with LIKE, so % or _ inside filePath act as
            // wildcards. Example: "tenant_1" matches "/bak/tenant_1/x" and also "/bak/tenantA1/x",
            // because _ stands for any single character.
            criteria.andFilePathLike("%" + filePath + "%");
        }
        return ocpBackupCollectFileDao.selectByExample(example);
    }

}
