package com.veldevel.backup.core.obsdk.option;

/**
 * How often the log archive takes a checkpoint.
 */
public class LogArchiveCheckpointIntervalOption {
}
