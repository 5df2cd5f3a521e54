package com.veldevel.backup.core.obsdk.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Filters for recover-table jobs; a filter left null does not restrict.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObRecoverTableTaskQueryParam {

    private String auxTenantName;

    private String targetTenantName;

    private String description;
}
