/*
 * Thin wrapper over the authorization facade and the resource filter, used by backup code to list
 * readable clusters and to check or filter resources by id for a given action. The query-aware
 * getAccessibleResources adds backup-task rules on top of the plain filter.
 */
package com.veldevel.ocp.backup.internal.helper;

import com.veldevel.ocp.backup.model.dto.request.QueryBackupTaskParam;
import com.veldevel.ocp.core.security.util.ResourceFilterHelper;
import com.veldevel.ocp.service.common.ObAuthorizedFacade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BackupAuthorizationHelper {
    @Autowired
    private ObAuthorizedFacade obAuthorizedFacade;

    @Autowired
    private ResourceFilterHelper resourceFilterHelper;

    public List<String> listReadableClusterNames() {
        return obAuthorizedFacade.readableClusterNames();
    }

    /**
     * Wraps the single id in a one-element list with an identity id function so that the
     * list-based validation can be reused.
     */
    public void checkResourcesAccessible(Long resourceId, String action) {
        resourceFilterHelper.validateResourcesAccessible(action,
                Collections.singletonList(resourceId), item -> item);
    }

    public boolean isResourceAccessible(Long resourceId, String action) {
        return resourceFilterHelper.isResourceAccessible(action, resourceId);
    }

    public void checkResourcesAccessible(List<Long> resourceIdList, String action) {
        resourceFilterHelper.validateResourcesAccessible(action, resourceIdList, item -> item);
    }

    public <T> List<T> getAccessibleResources(String action, List<T> resources, Function<T, Long> idFunc) {
        return resourceFilterHelper.getAccessibleResources(action, resources, idFunc);
    }


    /**
     * Tasks come back unfiltered when the query names a backup object whose dimension is not
     * cluster. Otherwise tasks whose id is 0 bypass the check, the rest are filtered with
     * TENANT:READ, and the zero-id tasks are appended after them; e.g. ids [0, 5, 7] with only 5
     * readable give [5, 0]. A null id is not equal to 0, so it goes through the filter.
     */
    public <T> List<T> getAccessibleResources(List<T> tasks, Function<T, Long> idFunc, QueryBackupTaskParam queryParam) {
        if (queryParam.getObBackupObject() != null
                && !(queryParam.getObBackupObject().getBackupDimension().isClusterDimension())) {
            return tasks;
        }
        List<T> taskList1 = new ArrayList<>();
        List<T> taskList2 = new ArrayList<>();
        tasks.forEach(t -> {
            if (Objects.equals(idFunc.apply(t), 0L)) {
                taskList1.add(t);
            } else {
                taskList2.add(t);
            }
        });
        List<T> taskList = this.getAccessibleResources("TENANT:READ",
                taskList2, idFunc);
        taskList.addAll(taskList1);
        return taskList;
    }
}
