/*
 * Chooses the restore helper bean for a request by its restore object type. Online requests map
 * TENANT, DATABASE and TABLE to their own helpers, and offline requests always get the tenant
 * helper. getTableRestoreHelper serves schema checks: database and table restores get their
 * helpers, and every other type gets a new helper whose schema check always succeeds.
 */
package com.veldevel.ocp.backup.internal.helper;

import com.veldevel.backup.core.enums.RestoreObjectType;
import com.veldevel.ocp.backup.model.dto.request.RestoreOfflineTenantRequiredParam;
import com.veldevel.ocp.backup.model.dto.request.RestoreOnlineTenantRequiredParam;
import com.veldevel.ocp.backup.model.dto.response.TargetSchemaCheckResult;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class RestoreHelperFactory {

    @Autowired
    private TenantRestoreHelper tenantRestoreHelper;
    @Autowired
    private DatabaseRestoreHelper databaseRestoreHelper;
    @Autowired
    private TableRestoreHelper tableRestoreChecker;

    public IRestoreHelper getRestoreHelper(RestoreOnlineTenantRequiredParam param) {

        RestoreObjectType restoreObjectType = RestoreObjectType.fromValue(
                param.getRestoreObj());

        if (RestoreObjectType.TENANT == restoreObjectType) {
            return tenantRestoreHelper;
        } else if (RestoreObjectType.DATABASE == restoreObjectType) {
            return databaseRestoreHelper;
        } else if (RestoreObjectType.TABLE == restoreObjectType) {
            return tableRestoreChecker;
        }
        // Any type not matched above falls back to the tenant helper with a warning instead of
        // failing the request.
        log.warn("Unsupported restore object type: {}", restoreObjectType);
        return tenantRestoreHelper;
    }

    public AbstractTableRestoreHelper getTableRestoreHelper(RestoreOnlineTenantRequiredParam param) {
        RestoreObjectType restoreObjectType = RestoreObjectType.fromValue(
                param.getRestoreObj());
        if (RestoreObjectType.DATABASE == restoreObjectType) {
            return databaseRestoreHelper;
        } else if (RestoreObjectType.TABLE == restoreObjectType) {
            return tableRestoreChecker;
        } else {
            // no schema check is needed for other restore object types
            return new AbstractTableRestoreHelper() {
                @Override
                public RestoreObjectType type() {
                    return RestoreObjectType.fromValue(param.getRestoreObj());
                }

                @Override
                public TargetSchemaCheckResult checkSchemaWithResult(RestoreOnlineTenantRequiredParam param) {
                    return TargetSchemaCheckResult.success();
                }
            };
        }
    }

    /**
     * The param is ignored, so no object-type routing happens for offline requests.
     */
    public IRestoreHelper getRestoreHelper(RestoreOfflineTenantRequiredParam param) {
        return tenantRestoreHelper;
    }
}
