package com.veldevel.ocp.service.credential.param;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Which stored credentials to find; a field left null matches any value.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SearchCredentialParam {
    private AccessTargetType resourceType;
    private String clusterName;
    private String tenantName;
    private String username;

    /**
     * The credentials of a database user of a tenant of a cluster.
     */
    public static SearchCredentialParam ob(String clusterName, String tenantName, String username) {
        return SearchCredentialParam.builder()
                .resourceType(AccessTargetType.OB)
                .clusterName(clusterName)
                .tenantName(tenantName)
                .username(username)
                .build();
    }
}
