/*
 * Builds the conditions for queries on backup_sampling_inspect rows by id, by name, or by creation
 * time range. Each and... call appends one Criterion to the current group.
 */
package com.veldevel.ocp.backup.entity.example;

import java.util.Date;

/**
 * Query object for table backup_sampling_inspect; see {@link BaseExample}.
 */
public class OcpBackupSamplingInspectEntityExample extends BaseExample<OcpBackupSamplingInspectEntityExample.Criteria> {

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

        public Criteria andIdEqualTo(Long value) {
            addCriterion("id =", value, "id");
            return this;
        }

        public Criteria andNameEqualTo(String value) {
            addCriterion("name =", value, "name");
            return this;
        }

        /**
         * This bound includes its end point, like the one below, so paired calls select rows whose
         * create_time lies between the two dates, ends included.
         */
        public Criteria andCreateTimeGreaterThanOrEqualTo(Date value) {
            addCriterion("create_time >=", value, "createTime");
            return this;
        }

        /**
         * A lower date that is later than this upper date makes the group match no rows.
         */
        public Criteria andCreateTimeLessThanOrEqualTo(Date value) {
            addCriterion("create_time <=", value, "createTime");
            return this;
        }
    }
}
