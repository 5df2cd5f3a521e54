/*
 * Every test draws its own uid, because JUnit makes a new instance per test method. The uid serves
 * as the cluster, OceanBase and tenant ids, and the tag "dao-" plus uid as names, paths and
 * regions. Each select filters on these values, so rows already in the metadb don't change the
 * expected results. The data set and collect file tests go through PhysicalBackupFileMetaManager
 * and PhysicalBackupFileMetaService, which build the Example criteria, rather than calling the
 * DAOs directly. Most tests delete their own rows and assert the affected count, so the delete
 * statements are exercised even though the rollback would remove the rows anyway.
 */
package com.veldevel.ocp.backup.internal.metadb.dao;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.veldevel.backup.core.enums.DataBackupMode;
import com.veldevel.ocp.backup.entity.OcpBackupCollectFileEntity;
import com.veldevel.ocp.backup.entity.OcpBackupConfigInfoEntity;
import com.veldevel.ocp.backup.entity.OcpBackupConfigMetaEntity;
import com.veldevel.ocp.backup.entity.OcpBackupDataSetEntity;
import com.veldevel.ocp.backup.entity.OcpBackupLogPieceEntity;
import com.veldevel.ocp.backup.entity.OcpBackupRestoreConfigEntity;
import com.veldevel.ocp.backup.entity.OcpBackupRestoreMachineEntity;
import com.veldevel.ocp.backup.entity.OcpBackupRestoreServiceEntity;
import com.veldevel.ocp.backup.entity.OcpBackupSamplingInspectEntity;
import com.veldevel.ocp.backup.entity.OcpBackupStorageEntity;
import com.veldevel.ocp.backup.entity.OcpBackupStrategyEntity;
import com.veldevel.ocp.backup.entity.example.OcpBackupDataSetEntityExample;
import com.veldevel.ocp.backup.entity.example.OcpBackupRestoreServiceEntityExample;
import com.veldevel.ocp.backup.entity.example.OcpBackupSamplingInspectEntityExample;
import com.veldevel.ocp.backup.entity.example.OcpBackupStorageEntityExample;
import com.veldevel.ocp.backup.entity.example.OcpBackupStrategyEntityExample;
import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.enums.BackupPurposeType;
import com.veldevel.ocp.backup.enums.DataBackupTaskStatus;
import com.veldevel.ocp.backup.internal.data.PhysicalBackupFileMetaService;
import com.veldevel.ocp.backup.internal.data.meta.PhysicalBackupFileMetaManager;
import com.veldevel.ocp.backup.internal.enums.BackupFileCollectState;
import com.veldevel.ocp.backup.internal.enums.BackupFileStatus;
import com.veldevel.ocp.backup.internal.enums.BackupFileType;
import com.veldevel.ocp.backup.internal.enums.BackupTaskTriggerType;
import com.veldevel.ocp.backup.model.dto.request.QueryBackupDataSetParam;

import java.math.BigDecimal;
import java.sql.Time;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.transaction.annotation.Transactional;

/**
 * The mapped statements of the eleven backup DAOs against the metadb: each test inserts rows with
 * unique values, selects them (by example, with criteria built as the callers build them), updates
 * them selectively and deletes them. Each test runs in a transaction that is rolled back.
 */
@SpringBootTest
@Transactional
class OcpBackupDaoTest {
    @Autowired
    private OcpBackupStrategyDao strategyDao;
    @Autowired
    private OcpBackupStorageDao storageDao;
    @Autowired
    private OcpBackupDataSetDao dataSetDao;
    @Autowired
    private OcpBackupLogPieceDao logPieceDao;
    @Autowired
    private OcpBackupConfigInfoDao configInfoDao;
    @Autowired
    private OcpBackupConfigMetaDao configMetaDao;
    @Autowired
    private OcpBackupRestoreConfigDao restoreConfigDao;
    @Autowired
    private OcpBackupRestoreMachineDao machineDao;
    @Autowired
    private OcpBackupRestoreServiceDao serviceDao;
    @Autowired
    private OcpBackupSamplingInspectDao samplingInspectDao;
    @Autowired
    private PhysicalBackupFileMetaManager fileMetaManager;
    @Autowired
    private PhysicalBackupFileMetaService fileMetaService;

    /**
     * A value between 2^40 and 2^50 is far above ordinary generated ids, so it is unlikely to meet
     * an existing row.
     */
    private final long uid = ThreadLocalRandom.current().nextLong(1L << 40, 1L << 50);
    private final String tag = "dao-" + uid;

    @Test
    void strategyByExampleAndSelectiveUpdate() {
        OcpBackupStrategyEntity row = OcpBackupStrategyEntity.builder().clusterId(uid).obClusterName(tag)
                .backupDimension(BackupDimension.CLUSTER.name()).type(BackupPurposeType.BACKUP.getValue())
                .backupMode("PHYSICAL_BACKUP").isLogBackupEnabled(true)
                .backupScheduleTriggerTime(Time.valueOf("01:30:00")).build();
        // insertSelective writes the generated key back into the entity, which the next assertion
        // checks.
        strategyDao.insertSelective(row);
        assertThat(row.getId()).isNotNull();

        // as StrategyEnvBuilder finds the cluster strategy
        OcpBackupStrategyEntityExample example = new OcpBackupStrategyEntityExample();
        // The criteria are ANDed together; andObTenantIdIsNull keeps only the cluster-level row,
        // never a tenant's.
        example.createCriteria().andClusterIdEqualTo(uid).andBackupDimensionEqualTo(BackupDimension.CLUSTER.name())
                .andTypeEqualTo(BackupPurposeType.BACKUP.getValue()).andObTenantIdIsNull();
        assertThat(strategyDao.selectByExample(example)).extracting(OcpBackupStrategyEntity::getId)
                .containsExactly(row.getId());

        // The change entity carries only the id and the backup mode, so a selective update writes
        // only that column; the reads below check that the name, log flag and trigger time are
        // kept.
        OcpBackupStrategyEntity change = OcpBackupStrategyEntity.builder().id(row.getId())
                .backupMode("LOGICAL_BACKUP").build();
        // Update and delete statements return the number of affected rows, so 1 means exactly this
        // row.
        assertThat(strategyDao.updateByPrimaryKeySelective(change)).isEqualTo(1);
        OcpBackupStrategyEntity read = strategyDao.selectByPrimaryKey(row.getId());
        assertThat(read.getBackupMode()).isEqualTo("LOGICAL_BACKUP");
        assertThat(read.getObClusterName()).isEqualTo(tag);
        assertThat(read.getIsLogBackupEnabled()).isTrue();
        assertThat(read.getBackupScheduleTriggerTime()).isEqualTo(Time.valueOf("01:30:00"));

        assertThat(strategyDao.deleteByPrimaryKey(row.getId())).isEqualTo(1);
        // The same example that found the row now finds nothing once it is deleted.
        assertThat(strategyDao.selectByExample(example)).isEmpty();
    }

    @Test
    void storageSelectiveUpdateKeepsLogColumnsThatThePhysicalUpdateClears() {
        OcpBackupStorageEntity row = OcpBackupStorageEntity.builder().configName(tag).storageType("OSS")
                .storageUrl("oss://a/b").version(1L).creator("tester").logStorageMode("INDEPENDENT")
                .logStorageUrl("oss://a/log").logAlarmPercentageThreshold(80L).build();
        storageDao.insertSelective(row);

        // as BackupStorageConfigService checks a config name
        OcpBackupStorageEntityExample example = new OcpBackupStorageEntityExample();
        example.createCriteria().andConfigNameEqualTo(tag);
        assertThat(storageDao.selectByExample(example)).extracting(OcpBackupStorageEntity::getId)
                .containsExactly(row.getId());

        // Only the storage URL and the version are set; the creator and log columns are null and
        // must not be written.
        OcpBackupStorageEntity change = OcpBackupStorageEntity.builder().id(row.getId()).storageUrl("oss://a/c")
                .version(2L).build();
        assertThat(storageDao.updateByPrimaryKeySelective(change)).isEqualTo(1);
        OcpBackupStorageEntity read = storageDao.selectByPrimaryKey(row.getId());
        assertThat(read).extracting(OcpBackupStorageEntity::getStorageUrl, OcpBackupStorageEntity::getVersion,
                OcpBackupStorageEntity::getCreator, OcpBackupStorageEntity::getLogStorageUrl)
                .containsExactly("oss://a/c", 2L, "tester", "oss://a/log");

        assertThat(storageDao.updatePhysicalLogStorageByPrimaryKey(change)).isEqualTo(1);
        read = storageDao.selectByPrimaryKey(row.getId());
        assertThat(read.getLogStorageUrl()).isNull();
        assertThat(read.getLogAlarmPercentageThreshold()).isNull();
        assertThat(read.getStorageUrl()).isEqualTo("oss://a/c");

        assertThat(storageDao.deleteByPrimaryKey(row.getId())).isEqualTo(1);
        assertThat(storageDao.selectByPrimaryKey(row.getId())).isNull();
    }

    /**
     * The Example criteria as PhysicalBackupFileMetaService builds them become the WHERE clause
     * (equal, in, empty in, inclusive range) and the ORDER BY of the select.
     */
    @Test
    void dataSetExampleCriteriaBuildWhereAndOrderBy() {
        // A fixed UTC base of 08:00. Three sets for uid start at 09:00, 10:00 and 11:00; one set
        // for uid + 1 starts at 11:00.
        OffsetDateTime base = OffsetDateTime.of(2024, 3, 1, 8, 0, 0, 0, ZoneOffset.UTC);
        Long first = insertDataSet(uid, base.plusHours(1));
        Long second = insertDataSet(uid, base.plusHours(2));
        Long third = insertDataSet(uid, base.plusHours(3));
        Long otherCluster = insertDataSet(uid + 1, base.plusHours(3));
        // The third set becomes DONE, so the BEGINNING filter below excludes it on status as well
        // as on time.
        fileMetaManager.updateDataSetStatus(third, DataBackupTaskStatus.DONE);

        // Status BEGINNING and start times from 09:00 to 10:00, inclusive at both ends, sorted by
        // start time descending: first (09:00) and second (10:00) qualify, so the result is
        // second, then first.
        QueryBackupDataSetParam param = QueryBackupDataSetParam.builder()
                .statusList(List.of(DataBackupTaskStatus.BEGINNING))
                .startTime(base.plusHours(1)).endTime(base.plusHours(2))
                .pageable(PageRequest.of(0, 10, Sort.by(Sort.Direction.DESC, "startTime"))).build();
        assertThat(fileMetaService.listBackupDataSets(uid, param)).extracting(OcpBackupDataSetEntity::getId)
                .containsExactly(second, first);
        // With only a start time of 11:00 and no status filter, the two 11:00 sets qualify for
        // clusters uid and uid + 1: third (DONE) and otherCluster. There is no sort, so the order
        // is not asserted.
        param = QueryBackupDataSetParam.builder().startTime(base.plusHours(3)).build();
        assertThat(fileMetaService.listBackupDataSets(List.of(uid, uid + 1), param))
                .extracting(OcpBackupDataSetEntity::getId).containsExactlyInAnyOrder(third, otherCluster);
        // An empty cluster list yields an empty result rather than an empty IN clause reaching the
        // database.
        assertThat(fileMetaService.listBackupDataSets(List.of(), param)).isEmpty();

        // selective updates, by key and by example, leave the other columns as they are
        fileMetaManager.updateClusterDataSet(first, 7L);
        // The size update finds its rows by example using these ids and backup set 7, which only
        // the first set carries, so the second set's size stays null.
        fileMetaManager.updateDataSetSize(uid, uid, uid, 7L, BackupDimension.TENANT, 1.5);
        OcpBackupDataSetEntity read = fileMetaManager.getDataSet(first);
        // Compares by value, so a stored scale such as 1.50 still equals 1.5.
        assertThat(read.getDataBackupSize()).isEqualByComparingTo("1.5");
        assertThat(read.getBackupSetId()).isEqualTo(7L);
        assertThat(read.getStatus()).isEqualTo(DataBackupTaskStatus.BEGINNING.getPhysicalValue());
        // The start time survives both updates and reads back as a java.util.Date of the same
        // instant.
        assertThat(read.getStartTime()).isEqualTo(Date.from(base.plusHours(1).toInstant()));
        assertThat(fileMetaManager.getDataSet(second).getDataBackupSize()).isNull();

        OcpBackupDataSetEntityExample example = new OcpBackupDataSetEntityExample();
        // Four rows in all: the three sets of uid and the one of uid + 1.
        example.createCriteria().andClusterIdIn(List.of(uid, uid + 1));
        assertThat(dataSetDao.countByExample(example)).isEqualTo(4);
        assertThat(dataSetDao.deleteByExample(example)).isEqualTo(4);
    }

    private Long insertDataSet(long clusterId, OffsetDateTime startTime) {
        // The same cluster id is passed as the first two ids and uid as the tenant ids; the
        // inserted set starts with status BEGINNING, as the later assertions show.
        Long id = fileMetaManager.insertDataSet(clusterId, clusterId, uid, uid, BackupDimension.TENANT,
                BackupTaskTriggerType.SCHEDULED, DataBackupMode.FULL_BACKUP);
        // The start time is set in a second statement, after the insert.
        fileMetaManager.updateDataSetStartTime(id, startTime);
        return id;
    }

    @Test
    void collectFileThroughFileMetaManager() {
        String path = "/backup/" + tag + "/data/1";
        // The path contains the tag, so it cannot clash with other rows' paths.
        fileMetaManager.insertBackupCollectFileMeta(uid, uid, uid, BackupFileType.DATA, BackupFileCollectState.FINAL,
                path);
        // With the third id null and the tag as the last argument, the VALID data files found are
        // exactly this one path.
        List<OcpBackupCollectFileEntity> files = fileMetaManager.getBackupFileCollectList(uid, uid, null,
                BackupFileType.DATA, BackupFileStatus.VALID, tag);
        assertThat(files).extracting(OcpBackupCollectFileEntity::getFilePath).containsExactly(path);
        Long id = files.get(0).getId();

        // The size is passed as 2048.0 and reads back as 2048L.
        fileMetaManager.updateBackupCollectFileSize(uid, uid, uid, BackupFileType.DATA, path, "final", 2048.0);
        fileMetaManager.updateBackupCollectFileStatus(id, BackupFileStatus.DELETED);
        // The same file is now found through the DELETED status and the full set of ids, without
        // the tag.
        files = fileMetaManager.getBackupFileCollectList(uid, uid, uid, BackupFileType.DATA,
                BackupFileStatus.DELETED, null);
        assertThat(files).extracting(OcpBackupCollectFileEntity::getId, OcpBackupCollectFileEntity::getFileSize,
                OcpBackupCollectFileEntity::getFilePath).containsExactly(tuple(id, 2048L, path));

        fileMetaManager.deleteBackupCollectFile(id);
        // Once the row is deleted, the DELETED query that found it comes back empty.
        assertThat(fileMetaManager.getBackupFileCollectList(uid, uid, null, BackupFileType.DATA,
                BackupFileStatus.DELETED, null)).isEmpty();
    }

    @Test
    void restoreServiceOptimisticUpdateByExample() {
        OcpBackupRestoreServiceEntity row = OcpBackupRestoreServiceEntity.builder().name(tag).type("BACKUP")
                .version("2.0.0").status("RUNNING").hostInfoJsonArray("[]").build();
        serviceDao.insertSelective(row);
        OcpBackupRestoreServiceEntityExample byName = new OcpBackupRestoreServiceEntityExample();
        byName.createCriteria().andNameEqualTo(tag);
        assertThat(serviceDao.selectByExample(byName)).extracting(OcpBackupRestoreServiceEntity::getId)
                .containsExactly(row.getId());

        // as BackupRestoreAgentService updates the host list only if it is still the one it read
        OcpBackupRestoreServiceEntityExample cas = new OcpBackupRestoreServiceEntityExample();
        // Matches the row only while its host list is still the "[]" that was read, which makes
        // the update a compare-and-set.
        cas.createCriteria().andIdEqualTo(row.getId()).andHostInfoJsonArrayEqualTo("[]");
        OcpBackupRestoreServiceEntity change = OcpBackupRestoreServiceEntity.builder()
                .hostInfoJsonArray("[{\"hostId\":1}]").status("ABNORMAL").build();
        // The first update matches and changes the host list, so the identical second update
        // matches nothing and returns 0; the version, not in the change, stays 2.0.0.
        assertThat(serviceDao.updateByExampleSelective(change, cas)).isEqualTo(1);
        assertThat(serviceDao.updateByExampleSelective(change, cas)).isZero();
        OcpBackupRestoreServiceEntity read = serviceDao.selectByPrimaryKey(row.getId());
        assertThat(read).extracting(OcpBackupRestoreServiceEntity::getStatus,
                OcpBackupRestoreServiceEntity::getHostInfoJsonArray, OcpBackupRestoreServiceEntity::getVersion)
                .containsExactly("ABNORMAL", "[{\"hostId\":1}]", "2.0.0");

        assertThat(serviceDao.deleteByPrimaryKey(row.getId())).isEqualTo(1);
        assertThat(serviceDao.selectByExample(byName)).isEmpty();
    }

    @Test
    void samplingInspectByExampleAndSelectiveUpdate() {
        OcpBackupSamplingInspectEntity row = OcpBackupSamplingInspectEntity.builder().name(tag)
                .backupMode("PHYSICAL_BACKUP").triggerStartTime(Time.valueOf("02:00:00"))
                .triggerEndTime(Time.valueOf("04:00:00")).isInspectEnabled(true).build();
        samplingInspectDao.insertSelective(row);
        OcpBackupSamplingInspectEntityExample byName = new OcpBackupSamplingInspectEntityExample();
        byName.createCriteria().andNameEqualTo(tag);
        assertThat(samplingInspectDao.selectByExample(byName)).extracting(OcpBackupSamplingInspectEntity::getId)
                .containsExactly(row.getId());

        // Only the enable flag is set, so the trigger time and name read back unchanged.
        samplingInspectDao.updateByPrimaryKeySelective(
                OcpBackupSamplingInspectEntity.builder().id(row.getId()).isInspectEnabled(false).build());
        OcpBackupSamplingInspectEntity read = samplingInspectDao.selectByPrimaryKey(row.getId());
        assertThat(read.getIsInspectEnabled()).isFalse();
        assertThat(read.getTriggerStartTime()).isEqualTo(Time.valueOf("02:00:00"));
        assertThat(read.getName()).isEqualTo(tag);

        assertThat(samplingInspectDao.deleteByPrimaryKey(row.getId())).isEqualTo(1);
        assertThat(samplingInspectDao.selectByExample(byName)).isEmpty();
    }

    @Test
    void logPieceAnnotatedStatements() {
        // One fixed instant serves as both the checkpoint and the start time.
        Date checkpoint = new Date(1_700_000_000_000L);
        OcpBackupLogPieceEntity row = OcpBackupLogPieceEntity.builder().clusterId(uid).obTenantId(uid)
                .secondaryRoundId(3L).backupPieceId(5L).checkpointTs(checkpoint).status("DOING")
                .backupPurposeType(BackupPurposeType.SECONDARY_BACKUP.getValue()).startTime(checkpoint).build();
        logPieceDao.insert(row);
        assertThat(row.getId()).isNotNull();
        // This is the only secondary piece for cluster uid and tenant uid, so its round 3 is the
        // maximum.
        assertThat(logPieceDao.selectTenantMaxSecondaryRoundId(uid, uid)).isEqualTo(3L);
        assertThat(logPieceDao.selectTenantSecondaryPieceBy(uid, uid, 5L)).hasSize(1);

        // The start time still reads the checkpoint after this update.
        assertThat(logPieceDao.updateStatusAndDateByPrimaryKey(row.getId(), "COMPLETED", null, checkpoint))
                .isEqualTo(1);
        OcpBackupLogPieceEntity read = logPieceDao.selectTenantSecondaryPieceByPrimaryKey(row.getId()).get(0);
        assertThat(read.getStatus()).isEqualTo("COMPLETED");
        assertThat(read.getStartTime()).isEqualTo(checkpoint);
        // Every stored time equals the checkpoint. A bound equal to it finds nothing, and a bound
        // 1000 ms later finds the row, so the comparison is strict.
        assertThat(logPieceDao.selectTenantSecondaryLogPieceShouldBeClean(uid, uid, checkpoint)).isEmpty();
        assertThat(logPieceDao.selectTenantSecondaryLogPieceShouldBeClean(uid, uid,
                new Date(checkpoint.getTime() + 1000))).hasSize(1);
        // the DAO has no delete statement: the rollback removes the row
    }

    @Test
    void configInfoStatements() {
        OcpBackupConfigInfoEntity row = OcpBackupConfigInfoEntity.builder().obRegionName(tag).type("LOGICAL")
                .configName(tag).backupDate("1,3,5").scheduleTime("02:00").incBackup(true).build();
        configInfoDao.insertBackupConfigInfo(row);
        assertThat(row.getId()).isNotNull();

        // The tag is both the region name and the config name of the row, and the cluster id set
        // here is read back below.
        configInfoDao.updateObClusterId(tag, uid);
        OcpBackupConfigInfoEntity read = configInfoDao.getConfigInfoByObRegionNameAndType(tag, "LOGICAL");
        assertThat(read).extracting(OcpBackupConfigInfoEntity::getObClusterId, OcpBackupConfigInfoEntity::getConfigName,
                OcpBackupConfigInfoEntity::isIncBackup).containsExactly(uid, tag, true);
        // contains rather than containsExactly, because other LOGICAL rows may already exist.
        assertThat(configInfoDao.getConfigInfoList("LOGICAL")).extracting(OcpBackupConfigInfoEntity::getId)
                .contains(row.getId());

        configInfoDao.deleteByCluster(tag);
        assertThat(configInfoDao.getConfigInfoByObRegionNameAndType(tag, "LOGICAL")).isNull();
    }

    @Test
    void configMetaBatchStatements() {
        List<OcpBackupConfigMetaEntity> items = List.of(
                OcpBackupConfigMetaEntity.builder().configName(tag).configItem("uri").configValue("oss://a").build(),
                OcpBackupConfigMetaEntity.builder().configName(tag).configItem("max_slot_number").configValue("8")
                        .build());
        // The batch insert reports one affected row per entity.
        assertThat(configMetaDao.insertNewBackupConfigMetaInBatch(items)).isEqualTo(2);
        assertThat(configMetaDao.getBackupConfigList()).contains(tag);

        // The batch update matches by config name and item, so only the uri row changes and the
        // count is 1.
        assertThat(configMetaDao.updateBackupConfigMetaInBatch(List.of(OcpBackupConfigMetaEntity.builder()
                .configName(tag).configItem("uri").configValue("oss://b").build()))).isEqualTo(1);
        assertThat(configMetaDao.getBackupConfigValue(tag, "uri")).isEqualTo("oss://b");
        // The listing returns uri first, then max_slot_number.
        assertThat(configMetaDao.getConfigListByConfigName(tag)).extracting(OcpBackupConfigMetaEntity::getConfigValue)
                .containsExactly("oss://b", "8");

        // Deleting by config name removes both items.
        assertThat(configMetaDao.deleteBackupConfigByConfigName(tag)).isEqualTo(2);
        assertThat(configMetaDao.getConfigListByConfigName(tag)).isEmpty();
    }

    @Test
    void restoreConfigStatements() {
        OcpBackupRestoreConfigEntity row = OcpBackupRestoreConfigEntity.builder().type("BACKUP").configName(tag)
                .region(tag).config("a=1").build();
        restoreConfigDao.insertBackupRestoreConfig(row);
        assertThat(restoreConfigDao.getConfigNameListByType("BACKUP")).contains(tag);

        // The whole entity is written back by the update, not just the changed config.
        row.setConfig("a=2");
        assertThat(restoreConfigDao.updateBackupRestoreConfig(row)).isEqualTo(1);
        assertThat(restoreConfigDao.getBackupRestoreConfigByConfigNameAndType(tag, "BACKUP").getConfig())
                .isEqualTo("a=2");
        assertThat(restoreConfigDao.getConfigListByRegion(tag, "BACKUP")).extracting(OcpBackupRestoreConfigEntity::getId)
                .containsExactly(row.getId());

        // The delete takes an int id, hence the conversion from the Long key.
        restoreConfigDao.deleteBackupRestoreConfigById(row.getId().intValue());
        assertThat(restoreConfigDao.getBackupRestoreConfigByConfigId(row.getId())).isNull();
    }

    @Test
    void restoreMachineStatements() {
        OcpBackupRestoreMachineEntity row = OcpBackupRestoreMachineEntity.builder().ip(tag).port("2023")
                .type("BACKUP").status("ONLINE").region(tag).configName(tag).version("1.0").build();
        machineDao.insertBackupRestoreMachine(row);
        assertThat(machineDao.getOnlineMachineByConfigName(tag)).extracting(OcpBackupRestoreMachineEntity::getId)
                .containsExactly(row.getId());

        // Found by ip, port and type; only the status changes, and the version stays 1.0.
        assertThat(machineDao.updateAgentServerStatus(tag, "2023", "BACKUP", "OFFLINE")).isEqualTo(1);
        OcpBackupRestoreMachineEntity read = machineDao.getMachineByIpAndPortAndType(tag, "2023", "BACKUP");
        assertThat(read).extracting(OcpBackupRestoreMachineEntity::getStatus,
                OcpBackupRestoreMachineEntity::getVersion).containsExactly("OFFLINE", "1.0");
        // The region is the tag and the last filter is null; only this machine matches.
        assertThat(machineDao.getMachineListByTypeAndStatusAndRegion("BACKUP", "OFFLINE", tag, null)).hasSize(1);

        assertThat(machineDao.deleteBackupRestoreMachine("BACKUP", tag, "2023")).isEqualTo(1);
        // Looking up by ip and port returns a list, which is empty after the delete.
        assertThat(machineDao.getMachineByIpAndPort(tag, "2023")).isEmpty();
    }
}
