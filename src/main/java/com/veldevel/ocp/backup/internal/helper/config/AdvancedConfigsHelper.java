/*
 * Filters the advanced configs by cluster version and storage type. getConfigs takes a copy from
 * the holder and keeps the configs that pass validate. It then narrows each kept config's values
 * by the same rules. validate runs the version, storage type and dependency checks in turn, each
 * only when the object implements the matching interface, and returns the first failure. An empty
 * restriction list or an absent current value counts as satisfied.
 */
package com.veldevel.ocp.backup.internal.helper.config;

import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.ocp.backup.internal.helper.version.EnhanceVersionAware;
import com.veldevel.ocp.backup.internal.helper.version.EnhanceVersionUtils;
import com.veldevel.ocp.common.util.MapUtils;
import com.veldevel.ocp.common.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Component
public class AdvancedConfigsHelper {

    @Resource
    private AdvancedConfigsHolder advancedConfigsHolder;

    public List<AdvancedConfig> getConfigs(String version, BackupStorageType storageType) {
        // The holder returns a fresh copy, so the setValues calls below do not alter the cached
        // configs.
        List<AdvancedConfig> configs = advancedConfigsHolder.getConfigs();
        ValidateParam validateParam = new ValidateParam();
        validateParam.setVersion(version);
        validateParam.setStorageType(storageType);
        // getConfigs sets no configMap, so only the version and storage type checks can reject
        // here.
        return configs.stream()
            .filter(config -> validate(validateParam, config).isSatisfied())
            .peek(config -> config.setValues(getValidValues(config.getValues(), validateParam)))
            .collect(Collectors.toList());
    }

    private List<AdvancedConfigValue> getValidValues(List<AdvancedConfigValue> values, ValidateParam validateParam) {
        // Null or empty value lists are returned unchanged.
        if (CollectionUtils.isEmpty(values)) {
            return values;
        }
        return values.stream()
            .filter(value -> validate(validateParam, value).isSatisfied())
            .collect(Collectors.toList());
    }

    public ValidateResult validate(ValidateParam param, Object validateObject) {
        // Starts satisfied, so an object implementing none of the interfaces passes.
        ValidateResult validateResult = ValidateResult.build(true);
        if (validateObject instanceof EnhanceVersionAware) {
            validateResult =
                validateVersion(((EnhanceVersionAware) validateObject).getVersions(), param.getVersion());
            if (!validateResult.isSatisfied()) {
                return validateResult;
            }
        }
        if (validateObject instanceof StorageTypeAware) {
            validateResult = validateStorageType(((StorageTypeAware) validateObject).getStorageTypes(),
                param.getStorageType());
            if (!validateResult.isSatisfied()) {
                return validateResult;
            }
        }
        if (validateObject instanceof DependencyAware) {
            validateResult = validateDependency(((DependencyAware) validateObject).getDependencies(),
                param.getConfigMap());
            if (!validateResult.isSatisfied()) {
                return validateResult;
            }
        }
        return validateResult;
    }

    public ValidateResult validateVersion(List<String> supportVersions, String currentVersion) {
        // No listed versions or a blank current version means no version restriction.
        if (CollectionUtils.isEmpty(supportVersions) || StringUtils.isBlank(currentVersion)) {
            return ValidateResult.build(true);
        }
        return ValidateResult.build(EnhanceVersionUtils.supportVersion(supportVersions, currentVersion));
    }

    public ValidateResult validateStorageType(List<String> supportStorageTypes, BackupStorageType currentStorageType) {
        if (CollectionUtils.isEmpty(supportStorageTypes) || currentStorageType == null) {
            return ValidateResult.build(true);
        }
        // Matches against the storage type's string value, not the enum name.
        return ValidateResult.build(supportStorageTypes.contains(currentStorageType.getValue()));
    }

    public ValidateResult validateDependency(List<AdvancedConfigDependency> supportDependConfigs,
            Map<String, List<String>> currentConfigs) {
        // No dependencies or no current configs means no dependency restriction.
        if (CollectionUtils.isEmpty(supportDependConfigs) || MapUtils.isEmpty(currentConfigs)) {
            return ValidateResult.build(true);
        }

        // Every group must be met; within a group one met dependency is enough. E.g. group 1 holds
        // a=[x] and b=[y]: with current {b: [y, z]}, a is unmet, b is met, so the group passes.
        Map<Integer, List<AdvancedConfigDependency>> dependencyGroupMap =
            supportDependConfigs.stream().collect(Collectors.groupingBy(AdvancedConfigDependency::getGroup));

        for (Entry<Integer, List<AdvancedConfigDependency>> integerListEntry : dependencyGroupMap.entrySet()) {
            List<AdvancedConfigDependency> groupDependencies = integerListEntry.getValue();
            List<AdvancedConfigDependency> unsatisfiedGroup = new ArrayList<>();
            for (AdvancedConfigDependency dependency : groupDependencies) {
                List<String> currentValues = currentConfigs.get(dependency.getName());
                List<String> requiredValues = dependency.getValues();
                // A dependency with no required values neither meets nor fails its group.
                if (CollectionUtils.isEmpty(requiredValues)) {
                    continue;
                }
                // A dependency is met only when the current values contain all of its required
                // values; a missing config name counts as unmet.
                if (currentValues == null || !new HashSet<>(currentValues).containsAll(requiredValues)) {
                    unsatisfiedGroup.add(dependency);
                    continue;
                }

                // Checking a group stops at its first met dependency. Dependencies after it are
                // not looked at, and the group counts as met.
                unsatisfiedGroup.clear();
                break;
            }

            if (CollectionUtils.isNotEmpty(unsatisfiedGroup)) {
                // The message lists the unmet entries of the failing group joined by "、", e.g.
                // a=x、b=y.
                String message = String
                    .join("、", unsatisfiedGroup.stream().map(AdvancedConfigDependency::toConfigInfoString).toList());
                return ValidateResult.build(false, message);
            }
        }
        return ValidateResult.build(true);
    }
}
