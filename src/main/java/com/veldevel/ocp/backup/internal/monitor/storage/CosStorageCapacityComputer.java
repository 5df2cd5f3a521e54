/*
 * Its body is empty, so this Spring component inherits all capacity computation from
 * AbstractStorageCapacityComputer.
 */
package com.veldevel.ocp.backup.internal.monitor.storage;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class CosStorageCapacityComputer extends AbstractStorageCapacityComputer {


}
