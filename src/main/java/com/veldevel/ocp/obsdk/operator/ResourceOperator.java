/*
 * Lists, creates and drops resource pools over a sys tenant connection. Listing picks the pre-4.0
 * inner tables or the 4.0 views by the template's cluster version and joins each pool to its unit
 * specification. It then maps each row through mapPool and splitZones into a pool model. Creation
 * binds the unit name, the unit count and the zones as parameters and splices only the checked
 * pool name into the command. Dropping sends the checked name alone.
 */
package com.veldevel.ocp.obsdk.operator;

import com.veldevel.ocp.obsdk.connector.ObConnectTemplate;
import com.veldevel.ocp.obsdk.operator.resource.model.ObResourcePool;
import com.veldevel.ocp.obsdk.operator.resource.model.ObUnitConfig;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Reads, creates and drops the resource pools of a cluster over a sys tenant connection.
 */
public class ResourceOperator {

    private static final String OB_VERSION_4 = "4.0.0.0";

    /**
     * A pool that belongs to no tenant.
     */
    private static final long NO_TENANT_ID = -1L;

    /**
     * The LEFT JOIN keeps a pool whose unit specification has no match, with the unit columns then
     * null. Both queries yield the same column labels, with max_memory renamed to memory_size, so
     * one mapper reads either result.
     */
    private static final String POOLS_SQL = "SELECT p.resource_pool_id, p.name, p.tenant_id, p.unit_count,"
            + " p.zone_list, u.name AS unit_config_name, u.max_cpu, u.min_cpu, u.memory_size"
            + " FROM oceanbase.DBA_OB_RESOURCE_POOLS p"
            + " LEFT JOIN oceanbase.DBA_OB_UNIT_CONFIGS u ON p.unit_config_id = u.unit_config_id";
    private static final String POOLS_SQL_BEFORE_V4 = "SELECT p.resource_pool_id, p.name, p.tenant_id,"
            + " p.unit_count, p.zone_list, u.name AS unit_config_name, u.max_cpu, u.min_cpu,"
            + " u.max_memory AS memory_size"
            + " FROM oceanbase.__all_resource_pool p"
            + " LEFT JOIN oceanbase.__all_unit_config u ON p.unit_config_id = u.unit_config_id";

    private final ObConnectTemplate connectTemplate;

    public ResourceOperator(ObConnectTemplate connectTemplate) {
        Validate.notNull(connectTemplate, "connectTemplate must not be null");
        this.connectTemplate = connectTemplate;
    }

    /**
     * The version comes from the template, which asks the cluster once when the connect properties
     * carry none.
     */
    public List<ObResourcePool> listResourcePool() {
        String sql = ObSdkUtils.versionBefore(connectTemplate.getObVersion(), OB_VERSION_4) ? POOLS_SQL_BEFORE_V4
                : POOLS_SQL;
        return connectTemplate.query(sql, (rs, rowNum) -> mapPool(rs));
    }

    /**
     * Creates a pool of unitCount units of the named unit specification in each of the zones.
     */
    public void createResourcePool(String name, String unitConfigName, Integer unitCount, List<String> zoneList) {
        Validate.notBlank(unitConfigName, "unitConfigName must not be blank");
        Validate.notNull(unitCount, "unitCount must not be null");
        Validate.notEmpty(zoneList, "zoneList must not be empty");
        // The arguments follow the placeholder order: unit name, unit count, then one per zone.
        List<Object> args = new ArrayList<>();
        args.add(unitConfigName);
        args.add(unitCount);
        args.addAll(zoneList);
        // There is one placeholder per zone: zones [z1, z2, z3] give ZONE_LIST = (?, ?, ?) with
        // the arguments [unit, count, z1, z2, z3].
        String sql = "CREATE RESOURCE POOL " + ObSdkUtils.checkIdentifier(name)
                + " UNIT = ?, UNIT_NUM = ?, ZONE_LIST = ("
                + String.join(", ", Collections.nCopies(zoneList.size(), "?")) + ")";
        connectTemplate.update(sql, args.toArray());
    }

    public void dropResourcePool(String name) {
        connectTemplate.execute("DROP RESOURCE POOL " + ObSdkUtils.checkIdentifier(name));
    }

    private static ObResourcePool mapPool(ResultSet rs) throws SQLException {
        // wasNull must be read right after each getter, because getLong turns a null into 0. A
        // null tenant_id therefore maps to NO_TENANT_ID instead of 0.
        long tenantId = rs.getLong("tenant_id");
        boolean noTenant = rs.wasNull();
        long unitCount = rs.getLong("unit_count");
        String unitConfigName = rs.getString("unit_config_name");
        ObUnitConfig unitConfig = null;
        // Without a joined unit specification, the pool's unit config stays null rather than
        // holding an empty one.
        if (unitConfigName != null) {
            // Each CPU and memory figure keeps a database null as null instead of the 0.0 or 0 the
            // primitive getter returns.
            double maxCpu = rs.getDouble("max_cpu");
            Double maxCpuValue = rs.wasNull() ? null : maxCpu;
            double minCpu = rs.getDouble("min_cpu");
            Double minCpuValue = rs.wasNull() ? null : minCpu;
            long memorySize = rs.getLong("memory_size");
            Long memorySizeValue = rs.wasNull() ? null : memorySize;
            unitConfig = ObUnitConfig.builder()
                    .name(unitConfigName)
                    .maxCpu(maxCpuValue)
                    .minCpu(minCpuValue)
                    .memorySize(memorySizeValue)
                    .build();
        }
        return ObResourcePool.builder()
                .resourcePoolId(rs.getLong("resource_pool_id"))
                .name(rs.getString("name"))
                .tenantId(noTenant ? NO_TENANT_ID : tenantId)
                .unitCount((int) unitCount)
                .zoneList(splitZones(rs.getString("zone_list")))
                .obUnitConfig(unitConfig)
                .build();
    }

    /**
     * The cluster lists a pool's zones separated by ';'.
     */
    private static List<String> splitZones(String zoneList) {
        // A null or blank list gives an empty mutable list.
        if (StringUtils.isBlank(zoneList)) {
            return new ArrayList<>();
        }
        // The list is split on both ';' and ',', and empty pieces are dropped, so "z1; z2;" gives
        // [z1, z2].
        return Arrays.stream(StringUtils.split(zoneList, ";,"))
                .map(String::trim)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
    }
}
