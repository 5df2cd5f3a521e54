package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * An online restore request completed with the names, cluster-side ids and mode read from metadb.
 */
@Data
@SuperBuilder
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class RestoreOnlineTenantCompletedParam extends RestoreOnlineTenantRequiredParam {

    private String backupClusterName;

    private Long backupObClusterId;

    private String backupTenantName;

    private Long backupObTenantId;

    private TenantMode backupTenantMode;

    private String restoreClusterName;

    /**
     * Takes the request as given; the completed fields are set afterwards.
     */
    public RestoreOnlineTenantCompletedParam(RestoreOnlineTenantRequiredParam param) {
        super(param);
    }
}
