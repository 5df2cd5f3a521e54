package com.veldevel.ocp.backup.utils;

import com.veldevel.ocp.backup.entity.OcpBackupConfigMetaEntity;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers for backup agent packages, agent config files and backup index file listings.
 */
public final class BackupUtils {

    /**
     * name-version-release of an rpm package, e.g. "backup-agent-2.1.3-20230105.el7.x86_64.rpm"
     * has version "2.1.3" and release "20230105".
     */
    private static final Pattern RPM_VERSION_PATTERN = Pattern.compile("-(\\d+(?:\\.\\d+)*)-(\\w+)");
    private static final Pattern SHORT_VERSION_PATTERN = Pattern.compile("\\d+(?:\\.\\d+)*");

    private BackupUtils() {
    }

    /**
     * The version of an rpm package name, e.g. "2.1.3". A name that is already a bare version is
     * returned as is; null when no version can be found.
     */
    public static String getShortRpmVersion(String rpmName) {
        if (StringUtils.isEmpty(rpmName)) {
            return null;
        }
        if (SHORT_VERSION_PATTERN.matcher(rpmName).matches()) {
            return rpmName;
        }
        Matcher matcher = RPM_VERSION_PATTERN.matcher(rpmName);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * The version and release of an rpm package name, e.g. "2.1.3-20230105". A name without a
     * release gives its short version.
     */
    public static String getLongRpmVersion(String rpmName) {
        if (StringUtils.isEmpty(rpmName)) {
            return null;
        }
        Matcher matcher = RPM_VERSION_PATTERN.matcher(rpmName);
        return matcher.find() ? matcher.group(1) + "-" + matcher.group(2) : getShortRpmVersion(rpmName);
    }

    /**
     * Renders agent config rows as the agent's config file: one "item=value" line per row, in list
     * order. A null value gives an empty value.
     */
    public static String transferConfigItemListToFileString(List<OcpBackupConfigMetaEntity> configItemList) {
        StringBuilder content = new StringBuilder();
        if (configItemList != null) {
            for (OcpBackupConfigMetaEntity item : configItemList) {
                content.append(item.getConfigItem()).append('=')
                        .append(StringUtils.defaultString(item.getConfigValue())).append('\n');
            }
        }
        return content.toString();
    }

    /**
     * Drops entries of an index data listing that are not index files: directories (a trailing
     * "/"), hidden files and temporary files. The order of the others is kept.
     */
    public static List<String> filterInvalidFile(List<String> fileList) {
        return fileList.stream().filter(file -> {
            if (StringUtils.isBlank(file) || file.endsWith("/")) {
                return false;
            }
            String name = StringUtils.substringAfterLast("/" + file, "/");
            return !name.startsWith(".") && !name.endsWith(".tmp");
        }).collect(Collectors.toList());
    }
}
