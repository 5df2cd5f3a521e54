package com.veldevel.backup.core.data.model;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The names a backup destination records for the tenants of a cluster. A tenant can have several
 * items when it was renamed or its id was reused; each item has the time it took effect.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TenantNameInfo {

    private List<TenantNameInfoItem> tenantNameInfoItemList = new ArrayList<>();

    public static TenantNameInfo empty() {
        return new TenantNameInfo(new ArrayList<>());
    }

    /**
     * Orders the items by tenant id and then newest first, dropping exact duplicates, and returns
     * this.
     */
    public TenantNameInfo adjust() {
        tenantNameInfoItemList = tenantNameInfoItemList.stream()
                .distinct()
                .sorted(Comparator.comparing(TenantNameInfoItem::getObTenantId,
                        Comparator.nullsLast(Comparator.naturalOrder()))
                        .thenComparing(TenantNameInfoItem::getCreateTime,
                                Comparator.nullsLast(Comparator.<Instant>reverseOrder())))
                .collect(Collectors.toList());
        return this;
    }

    /**
     * The newest item of the tenant, or null when the tenant has none.
     */
    public TenantNameInfoItem find(Long obTenantId) {
        List<TenantNameInfoItem> items = convert2Map().get(obTenantId);
        return items == null || items.isEmpty() ? null : items.get(0);
    }

    /**
     * The items grouped by tenant id, each list newest first.
     */
    public Map<Long, List<TenantNameInfoItem>> convert2Map() {
        Map<Long, List<TenantNameInfoItem>> result = new LinkedHashMap<>();
        tenantNameInfoItemList.stream()
                .filter(item -> Objects.nonNull(item.getObTenantId()))
                .sorted(Comparator.comparing(TenantNameInfoItem::getCreateTime,
                        Comparator.nullsLast(Comparator.<Instant>reverseOrder())))
                .forEach(item -> result.computeIfAbsent(item.getObTenantId(), k -> new ArrayList<>()).add(item));
        return result;
    }

    /**
     * One name of one tenant and the time it was created with that name.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TenantNameInfoItem {
        private Long obTenantId;
        private String tenantName;
        private Instant createTime;
    }
}
