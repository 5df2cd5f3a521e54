package com.veldevel.ocp.alarm.helper;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds and matches alarm targets. A target names what an alarm is about as "name=value" parts
 * joined by ",", taken in a fixed order from the labels ob_cluster_name, ob_cluster_id,
 * tenant_name, svr_ip, storage_url and agent_type; values are URL-encoded, and empty or "null"
 * values are left out. A search label has the same form and matches a target that has each of its
 * parts.
 */
public final class AlarmTargetHelper {

    public static final String OB_CLUSTER_NAME = "ob_cluster_name";

    public static final String OB_CLUSTER_ID = "ob_cluster_id";

    private static final List<String> TARGET_LABELS = Arrays.asList(OB_CLUSTER_NAME, OB_CLUSTER_ID, "tenant_name",
            "svr_ip", "storage_url", "agent_type");

    private AlarmTargetHelper() {}

    /**
     * A search label for alarms about the given cluster, tenant, server, storage or agent; empty
     * arguments don't narrow the search.
     */
    public static String buildAlarmTargetSearchLabel(String obClusterName, String obClusterId, String tenantName,
            String svrIp, String storageUrl, String agentType) {
        return join(Arrays.asList(obClusterName, obClusterId, tenantName, svrIp, storageUrl, agentType));
    }

    /**
     * The target of an alarm with these labels.
     */
    public static String buildAlarmTarget(Map<String, String> labels) {
        List<String> values = new ArrayList<>();
        TARGET_LABELS.forEach(name -> values.add(labels == null ? null : labels.get(name)));
        return join(values);
    }

    /**
     * The parts of a target or search label, label name to value.
     */
    public static Map<String, String> parseTarget(String target) {
        Map<String, String> parts = new LinkedHashMap<>();
        for (String part : StringUtils.split(StringUtils.defaultString(target), ',')) {
            String value = StringUtils.substringAfter(part, "=");
            parts.put(StringUtils.substringBefore(part, "="), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return parts;
    }

    /**
     * True when the target has every part of the search label; an empty search label matches all.
     */
    public static boolean matches(String target, String searchLabel) {
        Map<String, String> targetParts = parseTarget(target);
        return parseTarget(searchLabel).entrySet().stream()
                .allMatch(part -> Objects.equals(part.getValue(), targetParts.get(part.getKey())));
    }

    private static String join(List<String> values) {
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < TARGET_LABELS.size(); i++) {
            String value = values.get(i);
            if (StringUtils.isNotEmpty(value) && !"null".equals(value)) {
                parts.add(TARGET_LABELS.get(i) + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8));
            }
        }
        return String.join(",", parts);
    }
}
