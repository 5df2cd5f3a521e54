package com.veldevel.ocp.service.task.util;

import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.executor.model.file.DirectoryUsedBytes;
import com.veldevel.ocp.executor.model.file.request.GetDirectoryUsedBytesRequest;

import org.apache.commons.lang3.Validate;

/**
 * Sends requests that the agent of a host runs as its own task, identified by the request's task token,
 * and returns their result.
 */
public final class AgentAsyncTaskHelper {

    private AgentAsyncTaskHelper() {
    }

    /**
     * The bytes used under the request's directory, measured by the agent of the host.
     */
    public static DirectoryUsedBytes getDirectoryUsedBytes(GetDirectoryUsedBytesRequest request, Long hostId) {
        Validate.notNull(hostId, "hostId must not be null");
        RemoteExecutorFactory remoteExecutorFactory = Beans.getBean(RemoteExecutorFactory.class);
        return remoteExecutorFactory.createAgentExecutor(hostId).getDirectoryUsedBytes(request);
    }
}
