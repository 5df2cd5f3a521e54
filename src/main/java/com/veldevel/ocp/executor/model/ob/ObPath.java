package com.veldevel.ocp.executor.model.ob;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Where a database cluster's server is installed on a host; its tools (such as the backup file dump
 * tool) are found below installPath.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObPath {
    private String installPath;
}
