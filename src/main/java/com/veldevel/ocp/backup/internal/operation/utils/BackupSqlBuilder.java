/*
 * Builds SQL text for listing data backup, log backup and restore history tasks from a query
 * template, filter parameters and an optional Pageable. Each public builder collects its filter
 * conditions as ValueInfo entries, maps the requested sort properties to column names, and hands
 * both to buildSql. buildSql renders the where clause through ObBackupSqlBuilder and adds the
 * order-by and limit clauses. Time filters are formatted through one shared date format, which is
 * guarded by a lock because the singleton service is shared across callers.
 */
package com.veldevel.ocp.backup.internal.operation.utils;

import com.veldevel.backup.core.enums.LogBackupTaskStatus;
import com.veldevel.backup.core.obsdk.utils.ObBackupSqlBuilder;
import com.veldevel.backup.core.obsdk.utils.ValueInfo;
import com.veldevel.ocp.backup.enums.DataBackupTaskStatus;
import com.veldevel.ocp.backup.enums.LogicalRestoreTaskStatus;
import com.veldevel.ocp.backup.internal.utils.BackupModelConvertService;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.RestoreHistoryTask;
import com.veldevel.ocp.backup.model.dto.request.QueryDataBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryLogBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryRestoreTaskParam;
import com.veldevel.ocp.backup.model.task.DataBackupHistoryTask;
import com.veldevel.ocp.common.util.StringUtils;

import jakarta.persistence.Column;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
public class BackupSqlBuilder {

    @Autowired
    private BackupModelConvertService backupModelConvertService;

    /**
     * Default creation-time column for backup task tables; restore queries take their column from
     * the caller instead.
     */
    public static final String CREATE_TIME_COLUMN_NAME = "create_time";
    public static final String JOB_CREATE_TIME_COLUMN_NAME = "job_create_time";
    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, so every use goes through the
     * lock in formatTime.
     */
    private final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Renders a timestamp as yyyy-MM-dd HH:mm:ss in the formatter's default time zone, dropping
     * fractions of a second.
     */
    private String formatTime(Timestamp timestamp) {
        synchronized (SIMPLE_DATE_FORMAT) {
            return SIMPLE_DATE_FORMAT.format(timestamp);
        }
    }

    private String convertOrderPropertyStringToColumnString(Class className, Sort.Order order) {
        try {
            Field declaredField = className.getDeclaredField(order.getProperty());
            Column column = declaredField.getAnnotation(Column.class);
            return column.name();
        } catch (NoSuchFieldException e) {
            throw new RuntimeException("Invalid parameter.");
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Doubles backslashes and single quotes so the value can sit inside a quoted literal: it's
     * becomes it''s, and a\b becomes a\\b. A null value is returned as null.
     */
    private static String escapeSqlStringLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    private String buildSql(
            String template, List<ValueInfo> whereClauseList, Map<String, String> orderByClauseMap,
            Pageable pageable) {
        // The where clause is rendered by ObBackupSqlBuilder from the collected ValueInfo list.
        StringBuilder whereClauseBuilder =
                ObBackupSqlBuilder.buildWhereClause(whereClauseList);
        String orderByClause;
        String limitClause;
        if (pageable != null) {
            // An order-by clause is emitted only when the Pageable is sorted and at least one
            // property mapped to a column. All mapped columns are joined with commas, followed by
            // a single direction. That direction is taken from the order for whichever property
            // the map's key iterator returns first, so columns a and b with DESC give "order by
            // a,b DESC".
            orderByClause = (pageable.getSort().isSorted() &&
                    CollectionUtils.isNotEmpty(orderByClauseMap.values()))
                    ? "order by "
                    + StringUtils.join(orderByClauseMap.values(), ",") + " "
                    + pageable.getSort().getOrderFor(orderByClauseMap.keySet().iterator().next())
                            .getDirection().name()
                    : "";

            // The offset is page number times page size, so page 2 of size 20 gives " limit
            // 40,20". An unpaged request gets no limit.
            limitClause = pageable.isPaged()
                    ? " limit " + pageable.getPageNumber() * pageable.getPageSize() + ","
                            + pageable.getPageSize()
                    : "";
        } else {
            // Without a Pageable, the query is neither ordered nor limited.
            orderByClause = "";
            limitClause = "";
        }

        return ObBackupSqlBuilder.buildSql(template, whereClauseBuilder, orderByClause,
                limitClause);
    }

    public String buildDataBackupTaskSql(String template, QueryDataBackupTaskParam queryParam,
            Pageable pageable) {

        List<ValueInfo> whereClauseList = new ArrayList<>();

        // The cluster filter uses the cluster name from the converted OCP backup object.
        if (queryParam.getObBackupObject() != null) {
            OcpBackupObject ocpBackupObject =
                    backupModelConvertService.convertToOcpBackupObject(
                            queryParam.getObBackupObject());
            whereClauseList.add(
                    new ValueInfo("cluster_name", String.class,
                            Collections.singletonList(ocpBackupObject.getClusterName()), "="));
        }

        // The time range applies only when both ends are given, and both bounds are strict. A task
        // created exactly at the start or end time is excluded.
        if (queryParam.getStartTime() != null && queryParam.getEndTime() != null) {
            whereClauseList.add(
                    new ValueInfo(CREATE_TIME_COLUMN_NAME, String.class,
                            Collections.singletonList(formatTime(
                                    Timestamp.valueOf(queryParam.getStartTime().toLocalDateTime()))),
                            ">"));
            whereClauseList.add(
                    new ValueInfo(CREATE_TIME_COLUMN_NAME, String.class,
                            Collections.singletonList(formatTime(
                                    Timestamp.valueOf(queryParam.getEndTime().toLocalDateTime()))),
                            "<"));
        }

        // Statuses are translated to their logical values before the in-list is built.
        if (CollectionUtils.isNotEmpty(queryParam.getStatusList())) {
            whereClauseList.add(
                    new ValueInfo("status", List.class,
                            queryParam.getStatusList().stream()
                                    .map(DataBackupTaskStatus::getLogicalValue)
                                    .collect(Collectors.toList()),
                            "in"));
        }

        // Always restricts the query to rows whose task_type is backup.
        whereClauseList.add(
                new ValueInfo("task_type", String.class, Collections.singletonList("backup"), "="));

        Map<String, String> orderByClauseMap = new HashMap<>();
        // Sort properties whose field has no @Column are dropped. An unknown property name aborts
        // the build with the RuntimeException from the converter.
        if (pageable != null && pageable.getSort().isSorted()) {
            pageable.getSort().stream().forEach(order -> Optional
                    .ofNullable(convertOrderPropertyStringToColumnString(DataBackupHistoryTask.class, order))
                    .ifPresent(value -> orderByClauseMap.put(order.getProperty(), value)));
        }

        return buildSql(template, whereClauseList, orderByClauseMap, pageable);
    }

    public String buildLogBackupTaskSql(String template, QueryLogBackupTaskParam queryParam,
            Pageable pageable) {

        List<ValueInfo> whereClauseList = new ArrayList<>();
        if (queryParam.getObBackupObject() != null) {
            OcpBackupObject ocpBackupObject =
                    backupModelConvertService.convertToOcpBackupObject(
                    queryParam.getObBackupObject());
            whereClauseList.add(
                    new ValueInfo("cluster_name", String.class,
                            Collections.singletonList(ocpBackupObject.getClusterName()), "="));
        }

        if (queryParam.getStartTime() != null && queryParam.getEndTime() != null) {
            whereClauseList.add(
                    new ValueInfo(CREATE_TIME_COLUMN_NAME, String.class,
                            Collections.singletonList(formatTime(
                                    Timestamp.valueOf(queryParam.getStartTime().toLocalDateTime()))),
                            ">"));
            whereClauseList.add(
                    new ValueInfo(CREATE_TIME_COLUMN_NAME, String.class,
                            Collections.singletonList(formatTime(
                                    Timestamp.valueOf(queryParam.getEndTime().toLocalDateTime()))),
                            "<"));

        }

        // The status filter is carried as one preformed text clause, with the values upper-cased
        // and single-quoted. If STOPPED is requested, a row is taken when it matches the statuses
        // or has stop_flag 1. Otherwise a matching row must also have stop_flag 0. For example,
        // logical values a and b without STOPPED give "( status in ('A','B') and stop_flag = 0) ".
        if (CollectionUtils.isNotEmpty(queryParam.getStatusList())) {
            StringBuilder statusBuilder = new StringBuilder();
            statusBuilder.append("( status in (")
                    .append(queryParam.getStatusList().stream().map(
                            status -> status.getLogicalValue().toUpperCase())
                            .map(value -> StringUtils.wrap(value, "'"))
                            .collect(Collectors.joining(",")));
            if (queryParam.getStatusList().contains(LogBackupTaskStatus.STOPPED)) {
                statusBuilder.append(") or ").append("stop_flag = 1) ");
            } else {
                statusBuilder.append(") and ").append("stop_flag = 0) ");
            }
            whereClauseList.add(new ValueInfo("", Object.class,
                    Collections.singletonList(statusBuilder.toString()), ""));
        }

        // Unlike the other builders, this one uses the sort property directly as the column name,
        // with no @Column lookup.
        Map<String, String> orderByClauseMap = new HashMap<>();
        if (pageable != null && pageable.getSort().isSorted()) {
            pageable.getSort().stream()
                    // the sort property goes into the SQL text as a column name, so only plain identifiers are taken
                    .filter(order -> order.getProperty() != null && order.getProperty().matches("\\w+"))
                    .forEach(
                    order -> orderByClauseMap.put(order.getProperty(), order.getProperty()));
        }

        return buildSql(template, whereClauseList, orderByClauseMap, pageable);
    }

    public String buildRestoreTaskSql(String template, QueryRestoreTaskParam queryParam,
            String createTimeColumnName, Pageable pageable) {

        List<ValueInfo> whereClauseList = new ArrayList<>();

        // The cluster filter matches the name on either the backup side or the restore side, so
        // tasks restoring from the cluster and into it are both listed. The name is escaped
        // because it is spliced into the clause text.
        if (queryParam.getObBackupObject() != null) {
            OcpBackupObject ocpBackupObject = backupModelConvertService.convertToOcpBackupObject(
                    queryParam.getObBackupObject());
            String clusterNameLiteral = escapeSqlStringLiteral(ocpBackupObject.getClusterName());
            StringBuilder clusterClauseBuilder = new StringBuilder();
            clusterClauseBuilder.append("( backup_cluster_name = '")
                    .append(clusterNameLiteral).append("' or ")
                    .append("restore_cluster_name = '").append(clusterNameLiteral)
                    .append("' ) ");
            whereClauseList.add(new ValueInfo("", Object.class,
                    Collections.singletonList(clusterClauseBuilder.toString()), ""));
            // The tenant filter is added only when the converted object has a non-empty tenant
            // name, and it applies to the backup tenant.
            if (StringUtils.isNotEmpty(ocpBackupObject.getTenantName())) {
                whereClauseList.add(
                        new ValueInfo("backup_tenant_name", String.class,
                                Collections.singletonList(ocpBackupObject.getTenantName()), "="));
            }
        }

        // The task id filter compares job_id with the id's string form; ObjectUtils.isNotEmpty
        // treats null as empty.
        if (ObjectUtils.isNotEmpty(queryParam.getTaskId())) {
            whereClauseList.add(
                    new ValueInfo("job_id", String.class,
                            Collections.singletonList(String.valueOf(queryParam.getTaskId())),
                            "="));
        }

        // The creation-time column is the one the caller supplies; as in the backup builders, both
        // ends are required and both bounds are strict.
        if (queryParam.getStartTime() != null && queryParam.getEndTime() != null) {
            whereClauseList.add(
                    new ValueInfo(createTimeColumnName, String.class,
                            Collections.singletonList(formatTime(
                                    Timestamp.valueOf(queryParam.getStartTime().toLocalDateTime()))),
                            ">"));
            whereClauseList.add(
                    new ValueInfo(createTimeColumnName, String.class,
                            Collections.singletonList(formatTime(
                                    Timestamp.valueOf(queryParam.getEndTime().toLocalDateTime()))),
                            "<"));
        }

        if (CollectionUtils.isNotEmpty(queryParam.getBackupClusterNameList())) {
            whereClauseList.add(
                    new ValueInfo("backup_cluster_name", List.class,
                            queryParam.getBackupClusterNameList(),
                            "in"));
        }

        if (CollectionUtils.isNotEmpty(queryParam.getRestoreClusterNameList())) {
            whereClauseList.add(
                    new ValueInfo("restore_cluster_name", List.class,
                            queryParam.getRestoreClusterNameList(),
                            "in"));
        }

        // When sampling-inspection tenant names are given, NORMAL excludes restores into those
        // tenants and any other trigger type keeps only them. When no names are given, a
        // comparison of 1 with 1 is added instead. It uses = for NORMAL, which keeps all rows, and
        // != for any other type, which keeps none.
        if(CollectionUtils.isNotEmpty(queryParam.getSamplingInspectRestoreTenantNameList())) {
            String operator = queryParam.getRestoreTaskTriggerType() ==
                    QueryRestoreTaskParam.RestoreTaskTriggerType.NORMAL
                    ? "not in" : "in";
            whereClauseList.add(
                    new ValueInfo("restore_tenant_name", List.class,
                            queryParam.getSamplingInspectRestoreTenantNameList(),
                            operator));
        } else if(queryParam.getRestoreTaskTriggerType() != null) {
            String operator = queryParam.getRestoreTaskTriggerType() ==
                    QueryRestoreTaskParam.RestoreTaskTriggerType.NORMAL
                    ? "=" : "!=";
            whereClauseList.add(
                    new ValueInfo("1", String.class,
                            Collections.singletonList("1"),
                            operator));
        }

        // The caller's status list is extended in place, so it must be mutable. A base or
        // incremental restore status adds the general running status, and a base or incremental
        // failure adds the general failure status. Calling again with the same list can add these
        // values a second time.
        if (CollectionUtils.isNotEmpty(queryParam.getStatusList())) {
            if (queryParam.getStatusList()
                    .contains(LogicalRestoreTaskStatus.LOGICAL_BASE_RESTORE.getValue())
                    || queryParam.getStatusList()
                    .contains(LogicalRestoreTaskStatus.LOGICAL_INC_RESTORE.getValue())) {
                queryParam.getStatusList().add(LogicalRestoreTaskStatus.LOGICAL_RUNNING.getValue());
            }
            if (queryParam.getStatusList()
                    .contains(LogicalRestoreTaskStatus.LOGICAL_BASE_FAIL.getValue())
                    || queryParam.getStatusList()
                    .contains(LogicalRestoreTaskStatus.LOGICAL_INC_FAIL.getValue())) {
                queryParam.getStatusList().add(LogicalRestoreTaskStatus.LOGICAL_FAIL.getValue());
            }
            whereClauseList.add(new ValueInfo("status", List.class, queryParam.getStatusList(),
                    "in"));
        }

        Map<String, String> orderByClauseMap = new HashMap<>();
        // Sort columns come from the @Column fields of RestoreHistoryTask. A column equal to the
        // second of the query's order-by columns is replaced by the caller's creation-time column,
        // so that array must hold at least two entries whenever sorting is requested.
        if (pageable != null && pageable.getSort().isSorted()) {
            pageable.getSort().stream().forEach(order -> Optional
                    .ofNullable(convertOrderPropertyStringToColumnString(RestoreHistoryTask.class, order))
                    .ifPresent(value -> {
                        if (queryParam.getOrderByColumns()[1].equals(value)) {
                            orderByClauseMap.put(order.getProperty(), createTimeColumnName);
                        } else {
                            orderByClauseMap.put(order.getProperty(), value);
                        }
                    }));
        }

        return buildSql(template, whereClauseList, orderByClauseMap, pageable);
    }
}
