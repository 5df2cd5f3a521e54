package com.veldevel.ocp.backup.internal.monitor.storage;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Compute used capacity for OBS storage.
 */
@Slf4j
@Component
public class ObsStorageCapacityComputer extends AbstractStorageCapacityComputer {

}
