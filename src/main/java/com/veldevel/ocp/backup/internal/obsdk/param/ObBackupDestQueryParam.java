/*
 * Builder-built query filter holding a tenant id, a parameter name and a destination type.
 */
package com.veldevel.ocp.backup.internal.obsdk.param;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class ObBackupDestQueryParam {

    private Long tenantId;

    private String paramName;

    private String destType;

}
