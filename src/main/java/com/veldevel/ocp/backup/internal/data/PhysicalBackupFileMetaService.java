/*
 * Queries backup metadata rows by building example criteria and passing them to the collect-file
 * and data-set DAOs. Collect files are filtered by cluster, and for tenant-level backups also by
 * the tenant's ob tenant id. Both data-set listings keep only backup-purpose rows. Each optional
 * filter in the query parameter is added only when its value is non-empty. The single-cluster
 * listing also supports backup set id, status and one-column ordering, and getLatestBackupDataSet
 * returns the first row it yields.
 */
package com.veldevel.ocp.backup.internal.data;

import com.veldevel.ocp.backup.entity.OcpBackupCollectFileEntity;
import com.veldevel.ocp.backup.entity.OcpBackupDataSetEntity;
import com.veldevel.ocp.backup.entity.example.OcpBackupCollectFileEntityExample;
import com.veldevel.ocp.backup.entity.example.OcpBackupDataSetEntityExample;
import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.enums.BackupPurposeType;
import com.veldevel.ocp.backup.enums.DataBackupTaskStatus;
import com.veldevel.ocp.backup.internal.BackupOcpMetaDaoManager;
import com.veldevel.ocp.backup.internal.metadb.dao.OcpBackupCollectFileDao;
import com.veldevel.ocp.backup.internal.metadb.dao.OcpBackupDataSetDao;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.dto.request.QueryBackupDataSetParam;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;

import java.sql.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
public class PhysicalBackupFileMetaService {
    @Autowired
    private OcpBackupDataSetDao ocpBackupDataSetDao;

    @Autowired
    private OcpBackupCollectFileDao ocpBackupCollectFileDao;

    @Autowired
    private BackupOcpMetaDaoManager backupOcpMetaDaoManager;

    public List<OcpBackupCollectFileEntity> listBackupCollectFiles(ObBackupObject obBackupObject) {
        OcpBackupCollectFileEntityExample example = new OcpBackupCollectFileEntityExample();
        // Cluster-level backups match every collect file of the cluster. Any other dimension also
        // filters by tenant, so the tenant record is fetched to turn the object's tenant id into
        // the ob tenant id that collect files are matched on.
        if (BackupDimension.CLUSTER == obBackupObject.getBackupDimension()) {
            example.createCriteria().andClusterIdEqualTo(obBackupObject.getClusterId());
        } else {
            ObTenantEntity tenant = backupOcpMetaDaoManager.getTenantByTenantId(obBackupObject.getTenantId());
            example.createCriteria()
                    .andClusterIdEqualTo(obBackupObject.getClusterId())
                    .andObTenantIdEqualTo(tenant.getObTenantId());
        }
        return ocpBackupCollectFileDao.selectByExample(example);
    }

    /**
     * Returns the first row in whatever order listBackupDataSets applies, or empty when none
     * match. The row is the newest by start time only when the pageable has no sort, because that
     * is the only case that produces the default start_time DESC order.
     */
    public Optional<OcpBackupDataSetEntity> getLatestBackupDataSet(Long clusterId, QueryBackupDataSetParam queryParam) {
        return listBackupDataSets(clusterId, queryParam).stream().findFirst();
    }

    public List<OcpBackupDataSetEntity> listBackupDataSets(List<Long> clusterIdList, QueryBackupDataSetParam
            queryParam) {
        OcpBackupDataSetEntityExample example = new OcpBackupDataSetEntityExample();
        OcpBackupDataSetEntityExample.Criteria criteria = example.createCriteria()
                .andClusterIdIn(clusterIdList)
                .andBackupPurposeTypeEqualTo(BackupPurposeType.BACKUP.getValue());

        // Both bounds are inclusive and both test the start_time column. The range therefore keeps
        // data sets that began inside it, whatever their end time.
        if (ObjectUtils.isNotEmpty(queryParam.getStartTime())) {
            criteria.andStartTimeGreaterThanOrEqualTo(Date.from(queryParam.getStartTime().toInstant()));
        }
        if (ObjectUtils.isNotEmpty(queryParam.getEndTime())) {
            criteria.andStartTimeLessThanOrEqualTo(Date.from(queryParam.getEndTime().toInstant()));
        }
        return ocpBackupDataSetDao.selectByExample(example);
    }

    public List<OcpBackupDataSetEntity> listBackupDataSets(Long clusterId, QueryBackupDataSetParam queryParam) {
        OcpBackupDataSetEntityExample example = new OcpBackupDataSetEntityExample();
        OcpBackupDataSetEntityExample.Criteria criteria = example.createCriteria()
                .andClusterIdEqualTo(clusterId)
                .andBackupPurposeTypeEqualTo(BackupPurposeType.BACKUP.getValue());

        if (ObjectUtils.isNotEmpty(queryParam.getBackupSetId())) {
            criteria.andBackupSetIdEqualTo(queryParam.getBackupSetId());
        }
        // Statuses are matched by their physical values, not by the enum constants themselves.
        if (CollectionUtils.isNotEmpty(queryParam.getStatusList())) {
            criteria.andStatusIn(queryParam.getStatusList().stream()
                    .map(DataBackupTaskStatus::getPhysicalValue).collect(Collectors.toList()));
        }
        if (ObjectUtils.isNotEmpty(queryParam.getStartTime())) {
            criteria.andStartTimeGreaterThanOrEqualTo(Date.from(queryParam.getStartTime().toInstant()));
        }
        if (ObjectUtils.isNotEmpty(queryParam.getEndTime())) {
            criteria.andStartTimeLessThanOrEqualTo(Date.from(queryParam.getEndTime().toInstant()));
        }
        // An ORDER BY is set only when a pageable is given; without one, rows come back unordered.
        // Only the first sort order counts. It maps startTime, endTime or dataBackupSize to its
        // column plus the direction's enum name, so endTime ascending becomes "end_time ASC". Any
        // other property leaves the query unordered. Page number and size are not applied, so
        // every matching row is returned.
        if (ObjectUtils.isNotEmpty(queryParam.getPageable())) {
            Pageable pageable = queryParam.getPageable();
            if (pageable.getSort().isSorted()) {
                Sort.Order order = pageable.getSort().get().collect(Collectors.toList()).get(0);
                if (StringUtils.equals(order.getProperty(), "startTime")) {
                    example.setOrderByClause("start_time " + order.getDirection());
                } else if (StringUtils.equals(order.getProperty(), "endTime")) {
                    example.setOrderByClause("end_time " + order.getDirection());
                } else if (StringUtils.equals(order.getProperty(), "dataBackupSize")) {
                    example.setOrderByClause("data_backup_size " + order.getDirection());
                }
            } else {
                // A pageable without a sort falls back to newest start time first, for example
                // "start_time DESC".
                example.setOrderByClause("start_time " + Sort.Direction.DESC);
            }
        }
        return ocpBackupDataSetDao.selectByExample(example);
    }
}
