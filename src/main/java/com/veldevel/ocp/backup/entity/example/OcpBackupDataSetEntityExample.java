/*
 * Builds the conditions for queries on backup_data_set rows, such as the sets of a cluster or
 * tenant, sets in given states, or sets started within a time window. Each and... call appends one
 * Criterion to the current group, so chaining andStatusIn(list) with
 * andStartTimeGreaterThanOrEqualTo(from) yields status in (...) AND start_time >= from. A further
 * or() group widens the match with an alternative set of conditions.
 */
package com.veldevel.ocp.backup.entity.example;

import java.util.Date;
import java.util.List;

/**
 * Query object for table backup_data_set; see {@link BaseExample}.
 */
public class OcpBackupDataSetEntityExample extends BaseExample<OcpBackupDataSetEntityExample.Criteria> {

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

        public Criteria andClusterIdIn(List<Long> values) {
            // The list becomes a list-valued Criterion that the mapper expands into IN; only null
            // is rejected here, so an empty list passes the check.
            addCriterion("cluster_id in", values, "clusterId");
            return this;
        }

        public Criteria andObClusterIdEqualTo(Long value) {
            addCriterion("ob_cluster_id =", value, "obClusterId");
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

        public Criteria andDimensionEqualTo(String value) {
            addCriterion("dimension =", value, "dimension");
            return this;
        }

        public Criteria andBackupSetIdEqualTo(Long value) {
            addCriterion("backup_set_id =", value, "backupSetId");
            return this;
        }

        public Criteria andStatusEqualTo(String value) {
            addCriterion("status =", value, "status");
            return this;
        }

        public Criteria andStatusIn(List<String> values) {
            // The same list rule as the cluster id: a null list throws, while an empty list is
            // accepted.
            addCriterion("status in", values, "status");
            return this;
        }

        public Criteria andBackupPurposeTypeEqualTo(String value) {
            addCriterion("backup_purpose_type =", value, "backupPurposeType");
            return this;
        }

        /**
         * The bound is strict, so a set created exactly at the given instant is not matched.
         */
        public Criteria andCreateTimeLessThan(Date value) {
            addCriterion("create_time <", value, "createTime");
            return this;
        }

        /**
         * Together with the next method, this gives a closed range; for example, from 00:00:00 to
         * 23:59:59 covers one whole day, with both ends included.
         */
        public Criteria andStartTimeGreaterThanOrEqualTo(Date value) {
            addCriterion("start_time >=", value, "startTime");
            return this;
        }

        public Criteria andStartTimeLessThanOrEqualTo(Date value) {
            addCriterion("start_time <=", value, "startTime");
            return this;
        }

        /**
         * The bound includes its end point and is compared with end_time, not start_time, so a set
         * that is still running and has no end time cannot satisfy it.
         */
        public Criteria andEndTimeLessThanOrEqualTo(Date value) {
            addCriterion("end_time <=", value, "endTime");
            return this;
        }
    }
}
