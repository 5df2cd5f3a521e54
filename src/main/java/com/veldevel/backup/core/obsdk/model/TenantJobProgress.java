package com.veldevel.backup.core.obsdk.model;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A restore job the cluster keeps for a logically restored tenant.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TenantJobProgress {

    private Long jobId;
}
