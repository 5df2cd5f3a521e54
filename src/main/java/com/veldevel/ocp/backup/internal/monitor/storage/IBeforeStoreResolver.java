/*
 * Declares one hook that takes a storage item, marked not null for validation, and a used byte
 * count.
 */
package com.veldevel.ocp.backup.internal.monitor.storage;

import com.veldevel.ocp.backup.internal.monitor.storage.model.StorageItem;

import jakarta.validation.constraints.NotNull;

public interface IBeforeStoreResolver {

    void beforeStoreMetric(@NotNull StorageItem storageItem, long used);
}
