package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.cluster.ObLicenseOption;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A licence of a cluster as stored in metadb (table ob_license_info), read as stored: the options it
 * grants and when it expires (null for never). Data only.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObLicenseInfoEntity {
    private Long id;
    private Long clusterId;
    private List<ObLicenseOption> options;
    private OffsetDateTime expiredTime;
}
