package com.veldevel.ocp.executor.model.system.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Kills the processes of a host whose name equals processName, or whose command line contains
 * keyword; exactly one of the two is set.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ForceStopProcessRequest {
    private String processName;
    private String keyword;
}
