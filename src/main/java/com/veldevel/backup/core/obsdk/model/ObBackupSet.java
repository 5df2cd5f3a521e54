package com.veldevel.backup.core.obsdk.model;

/**
 * A backup set of the cluster.
 */
public class ObBackupSet {
}
