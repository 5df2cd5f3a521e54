package com.veldevel.backup.core.replication.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The cloud and location of a secondary destination that lies in another cloud than the backup
 * destination.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CrossCloudInfo {

    private String targetCloudName;

    private String targetCloudLocation;
}
