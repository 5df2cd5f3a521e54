/*
 * Maps the backup_log_piece table with SQL written in annotations, so each query is visible in
 * place. Every read except the lookup by id narrows rows to one cluster_id and ob_tenant_id, and
 * most also fix backup_purpose_type to 'secondary_backup'. The max-round query yields a round id
 * of the kind the by-round query accepts, and insert writes the generated id back into the entity,
 * which is the key updateStatusAndDateByPrimaryKey takes.
 */
package com.veldevel.ocp.backup.internal.metadb.dao;

import com.veldevel.ocp.backup.entity.OcpBackupLogPieceEntity;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface OcpBackupLogPieceDao {

    /**
     * The purpose type is a parameter here rather than fixed, and the create_time bound is
     * inclusive, so a piece created exactly at createTime is returned.
     */
    @Select("select * from backup_log_piece where cluster_id=#{clusterId} and ob_tenant_id=#{obTenantId} and create_time >= #{createTime} and backup_purpose_type = #{backupPurposeType}")
    List<OcpBackupLogPieceEntity> selectTenantLogPieceAfterTime(@Param("clusterId") Long clusterId,
            @Param("obTenantId") Long obTenantId,
            @Param("createTime") Date createTime,
            @Param("backupPurposeType") String backupPurposeType);

    /**
     * Only COMPLETED secondary pieces whose checkpoint_ts lies strictly before the given
     * checkpoint qualify; a piece whose checkpoint equals it is not returned.
     */
    @Select("select * from backup_log_piece where cluster_id=#{clusterId} and ob_tenant_id=#{obTenantId} and checkpoint_ts < #{checkpoint} and backup_purpose_type='secondary_backup' and status = 'COMPLETED'")
    List<OcpBackupLogPieceEntity> selectTenantSecondaryLogPieceShouldBeClean(
            @Param("clusterId") Long clusterId,
            @Param("obTenantId") Long obTenantId,
            @Param("checkpoint") Date checkpoint);

    /**
     * Returns a boxed Long because SQL max over no matching rows gives NULL, so a tenant with no
     * secondary pieces yields null, not zero.
     */
    @Select("select max(secondary_round_id) from backup_log_piece where cluster_id=#{clusterId} and ob_tenant_id=#{obTenantId} and backup_purpose_type='secondary_backup'")
    Long selectTenantMaxSecondaryRoundId(
            @Param("clusterId") Long clusterId,
            @Param("obTenantId") Long obTenantId);

    /**
     * start_time is an inclusive lower bound, so only pieces of that round starting at or after
     * startTime come back.
     */
    @Select("select * from backup_log_piece where cluster_id=#{clusterId} and ob_tenant_id=#{obTenantId} and secondary_round_id=#{secondaryRoundId} and start_time>=#{startTime} and backup_purpose_type='secondary_backup'")
    List<OcpBackupLogPieceEntity> selectTenantSecondaryPieceByRoundId(
            @Param("clusterId") Long clusterId,
            @Param("obTenantId") Long obTenantId,
            @Param("secondaryRoundId") Long secondaryRoundId,
            @Param("startTime") Date startTime);

    /**
     * Each of status, startTime and endTime is written only when non-null, so passing null leaves
     * that column as it was; the set element drops the trailing comma. Returns the number of rows
     * updated, zero when no row has that id.
     */
    @Update("<script> update backup_log_piece <set>" +
            "   <if test='status != null'>status=#{status},</if>" +
            "   <if test='startTime != null'>start_time=#{startTime},</if>" +
            "   <if test='endTime != null'>end_time=#{endTime},</if>" +
            "</set>where id=#{id}</script>")
    int updateStatusAndDateByPrimaryKey(
            @Param("id") long id,
            @Param("status") String status,
            @Param("startTime") Date startTime,
            @Param("endTime") Date endTime);

    @Insert("<script>insert into backup_log_piece(" +
            "cluster_id, tenant_id, ob_cluster_id, ob_tenant_id, dest_id, round_id, secondary_round_id, backup_piece_id, start_ts, checkpoint_ts, max_ts, status, backup_dest, backup_purpose_type, start_time, end_time" +
            ")values(" +
            "#{clusterId}, #{tenantId}, #{obClusterId}, #{obTenantId}, #{destId}, #{roundId}, #{secondaryRoundId}, #{backupPieceId}, #{startTs}, #{checkpointTs}, #{maxTs}, #{status}, #{backupDest}, #{backupPurposeType}, #{startTime}, #{endTime}" +
            ")</script>")
    @Options(useGeneratedKeys = true, keyProperty = "id", keyColumn = "id")
    long insert(OcpBackupLogPieceEntity ocpBackupLogPieceEntity);

    /**
     * Matches by backup_piece_id among the tenant's secondary pieces and returns a list, empty
     * when none match.
     */
    @Select("select * from backup_log_piece where cluster_id=#{clusterId} and ob_tenant_id=#{obTenantId} and backup_piece_id=#{backupPieceId} and backup_purpose_type='secondary_backup'")
    List<OcpBackupLogPieceEntity> selectTenantSecondaryPieceBy(
            @Param("clusterId") Long clusterId,
            @Param("obTenantId") Long obTenantId,
            @Param("backupPieceId") Long backupPieceId);

    /**
     * Filters on id alone, with no cluster, tenant or purpose-type condition, and returns a list
     * that is empty when the id is absent.
     */
    @Select("select * from backup_log_piece where id = #{id}")
    List<OcpBackupLogPieceEntity> selectTenantSecondaryPieceByPrimaryKey(@Param("id") Long id);
}
