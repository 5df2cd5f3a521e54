package com.veldevel.ocp.backup.internal.monitor.storage;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Compute used capacity for S3 storage.
 */
@Slf4j
@Component
public class S3StorageCapacityComputer extends AbstractStorageCapacityComputer {

}
