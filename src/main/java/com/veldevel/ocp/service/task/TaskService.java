/*
 * Turns the filters of a task instance query into one SQL condition with positional arguments,
 * reads the matching rows through the repository and maps each row into a BasicTaskInstance. Each
 * filter adds its text to conditions and its value to args in the same step, so the n-th '?'
 * always meets the n-th argument. The repository gets both lists together with the page's offset
 * and size.
 */
package com.veldevel.ocp.service.task;

import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceRepository;
import com.veldevel.ocp.core.metadb.repo.task.TaskRowSupport;
import com.veldevel.ocp.core.metadb.repo.task.model.TaskInstanceEntity;
import com.veldevel.ocp.service.task.model.BasicTaskInstance;
import com.veldevel.ocp.service.task.param.TaskInstanceQueryParam;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * Lists task instances from metadb, newest first.
 */
@Service
public class TaskService {

    @Autowired
    private TaskInstanceRepository taskInstanceRepository;

    /**
     * Filters that are null add nothing, so a param with every field null lists all task
     * instances; the filters that are given are joined with AND.
     */
    public Page<BasicTaskInstance> listBasicTaskInstances(TaskInstanceQueryParam param, Pageable pageable) {
        List<String> conditions = new ArrayList<>();
        List<Object> args = new ArrayList<>();
        addCondition(conditions, args, "name = ?", param.getName());
        addCondition(conditions, args, "status = ?", param.getStatus());
        // The type is compared by its enum name, so a null type has to be caught before name() is
        // called.
        addCondition(conditions, args, "type = ?", param.getType() == null ? null : param.getType().name());
        addCondition(conditions, args, "host_id = ?", param.getHostId());
        addCondition(conditions, args, "cluster_id = ?", param.getClusterId());
        addCondition(conditions, args, "tenant_id = ?", param.getTenantId());
        // Both bounds apply to start_time and are inclusive; either one may be given alone.
        addCondition(conditions, args, "start_time >= ?", TaskRowSupport.toTimestamp(param.getStartTime()));
        addCondition(conditions, args, "start_time <= ?", TaskRowSupport.toTimestamp(param.getEndTime()));
        if (CollectionUtils.isNotEmpty(param.getClusterIdList())) {
            // One '?' per id: ids [4, 9] give 'cluster_id IN (?, ?)', with 4 and 9 appended to
            // args in that order. An empty or null list adds no condition, and this condition is
            // ANDed with clusterId when both are set.
            conditions.add("cluster_id IN (" + param.getClusterIdList().stream().map(id -> "?")
                    .collect(Collectors.joining(", ")) + ")");
            args.addAll(param.getClusterIdList());
        }
        // '1 = 1' keeps the condition valid when no filter is set.
        String condition = conditions.isEmpty() ? "1 = 1" : String.join(" AND ", conditions);
        List<TaskInstanceEntity> entities = pageable.isPaged()
                ? taskInstanceRepository.findPage(condition, args, pageable.getOffset(), pageable.getPageSize())
                : taskInstanceRepository.findPage(condition, args, null, null);
        // Only a paged read needs a separate count, since the page holds at most pageSize rows; an
        // unpaged read has already fetched every match.
        long total = pageable.isPaged() ? taskInstanceRepository.count(condition, args) : entities.size();
        List<BasicTaskInstance> content = entities.stream().map(TaskService::toBasic).collect(Collectors.toList());
        return new PageImpl<>(content, pageable, total);
    }

    /**
     * Adds the condition and its value together or neither, which keeps the two lists aligned.
     */
    private static void addCondition(List<String> conditions, List<Object> args, String condition, Object value) {
        if (value != null) {
            conditions.add(condition);
            args.add(value);
        }
    }

    /**
     * The cluster is null, rather than a ClusterInfo with a null id, when the row has no cluster.
     */
    private static BasicTaskInstance toBasic(TaskInstanceEntity entity) {
        return BasicTaskInstance.builder()
                .id(entity.getId())
                .name(entity.getName())
                .type(entity.getType())
                .status(entity.getStatus())
                .cluster(entity.getClusterId() == null ? null : new BasicTaskInstance.ClusterInfo(entity.getClusterId()))
                .tenantId(entity.getTenantId())
                .hostId(entity.getHostId())
                .creatorId(entity.getCreatorId())
                .startTime(entity.getStartTime())
                .finishTime(entity.getFinishTime())
                .build();
    }
}
