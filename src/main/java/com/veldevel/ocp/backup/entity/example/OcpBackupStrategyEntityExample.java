/*
 * Builds the conditions for queries on backup_strategy rows by cluster, tenant, names, dimension,
 * mode, service config and type. Unlike the other examples it can be reset with clear() and
 * reused. Each and... call appends one Criterion to the current group.
 */
package com.veldevel.ocp.backup.entity.example;

/**
 * Query object for table backup_strategy; see {@link BaseExample}.
 */
public class OcpBackupStrategyEntityExample extends BaseExample<OcpBackupStrategyEntityExample.Criteria> {

    /**
     * Drops every criteria and the order, so the example can be built again from scratch.
     */
    public void clear() {
        // The list is now empty, so the next createCriteria call adds its group again, since
        // createCriteria adds a group only when none exists.
        oredCriteria.clear();
        // Null leaves the query without any ORDER BY clause.
        orderByClause = null;
    }

    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    /**
     * The conditions of one group, with one method per condition the callers use.
     */
    public static class Criteria extends BaseCriteria {

        protected Criteria() {
        }

        public Criteria andClusterIdEqualTo(Long value) {
            addCriterion("cluster_id =", value, "clusterId");
            return this;
        }

        public Criteria andTenantIdEqualTo(Long value) {
            addCriterion("tenant_id =", value, "tenantId");
            return this;
        }

        public Criteria andObTenantIdEqualTo(Long value) {
            addCriterion("ob_tenant_id =", value, "obTenantId");
            return this;
        }

        /**
         * This Criterion carries no value, because the EqualTo methods throw on null; use it to
         * select rows that have no tenant id.
         */
        public Criteria andObTenantIdIsNull() {
            addCriterion("ob_tenant_id is null");
            return this;
        }

        public Criteria andObClusterNameEqualTo(String value) {
            addCriterion("ob_cluster_name =", value, "obClusterName");
            return this;
        }

        public Criteria andObTenantNameEqualTo(String value) {
            addCriterion("ob_tenant_name =", value, "obTenantName");
            return this;
        }

        public Criteria andBackupDimensionEqualTo(String value) {
            addCriterion("backup_dimension =", value, "backupDimension");
            return this;
        }

        public Criteria andBackupModeEqualTo(String value) {
            addCriterion("backup_mode =", value, "backupMode");
            return this;
        }

        public Criteria andServiceConfigNameEqualTo(String value) {
            addCriterion("service_config_name =", value, "serviceConfigName");
            return this;
        }

        /**
         * Per the entity, type separates a primary strategy from the secondary one linked to it,
         * so a filter on type keeps only one side of each pair.
         */
        public Criteria andTypeEqualTo(String value) {
            addCriterion("type =", value, "type");
            return this;
        }
    }
}
