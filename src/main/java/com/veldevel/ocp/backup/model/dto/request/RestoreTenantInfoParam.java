package com.veldevel.ocp.backup.model.dto.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.veldevel.backup.core.obsdk.enums.RestoreMethod;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The tenant a restore creates: its name (and id once created), zones with their resources,
 * primary zone, restore method and whether dynamic partitioning is on.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class RestoreTenantInfoParam {

    private Long id;

    private String name;

    private List<ZoneParam> zones;

    private String primaryZone;

    private RestoreMethod restoreMethod;

    private boolean enableDynamicPartition;

    /**
     * A zone of the restored tenant: its name, replica type and the unit spec and count of its
     * resource pool.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ZoneParam {

        private String name;

        private String replicaType;

        private String unitSpecName;

        private Integer unitCount;
    }
}
