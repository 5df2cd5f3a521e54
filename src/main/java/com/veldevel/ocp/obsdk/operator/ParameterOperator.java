package com.veldevel.ocp.obsdk.operator;

import com.veldevel.ocp.obsdk.connector.ObConnectTemplate;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 * Reads and sets parameters over a sys tenant connection.
 */
public class ParameterOperator {

    private static final String OB_VERSION_4 = "4.0.0.0";

    private static final String PARAMETER_SQL =
            "SELECT name, value, tenant_id FROM oceanbase.GV$OB_PARAMETERS WHERE name = ?";
    private static final String PARAMETER_SQL_BEFORE_V4 =
            "SELECT name, value FROM oceanbase.__all_virtual_sys_parameter_stat WHERE name = ?";

    private final ObConnectTemplate connectTemplate;

    public ParameterOperator(ObConnectTemplate connectTemplate) {
        Validate.notNull(connectTemplate, "connectTemplate must not be null");
        this.connectTemplate = connectTemplate;
    }

    /**
     * The parameter of the name as each server reports it (per tenant for tenant parameters from 4.0); an
     * empty list when no such parameter exists.
     */
    public List<ObParameter> getClusterParameter(String name) {
        Validate.notBlank(name, "name must not be blank");
        boolean before4 = ObSdkUtils.versionBefore(connectTemplate.getObVersion(), OB_VERSION_4);
        return connectTemplate.query(before4 ? PARAMETER_SQL_BEFORE_V4 : PARAMETER_SQL, (rs, rowNum) -> {
            ObParameter parameter = ObParameter.builder()
                    .name(rs.getString("name"))
                    .value(rs.getString("value"))
                    .build();
            if (!before4) {
                long tenantId = rs.getLong("tenant_id");
                parameter.setTenantId(rs.wasNull() ? null : tenantId);
            }
            return parameter;
        }, name);
    }

    /**
     * Sets the parameter for the whole cluster.
     */
    public void setClusterParameter(String name, Object value) {
        Validate.notNull(value, "value must not be null");
        connectTemplate.update("ALTER SYSTEM SET " + ObSdkUtils.checkIdentifier(name) + " = ?", value);
    }
}
