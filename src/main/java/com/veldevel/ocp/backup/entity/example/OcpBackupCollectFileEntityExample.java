/*
 * Builds the conditions for queries on backup_collect_file rows. A caller takes a group from
 * createCriteria or or() and chains the and... methods on it, and each call appends one Criterion
 * to that group, so all conditions in a group are joined by AND.
 */
package com.veldevel.ocp.backup.entity.example;

/**
 * Query object for table backup_collect_file; see {@link BaseExample}.
 */
public class OcpBackupCollectFileEntityExample extends BaseExample<OcpBackupCollectFileEntityExample.Criteria> {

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
            // A null value makes Validate.notNull in addCriterion throw, so a null id never turns
            // into a match on NULL rows.
            addCriterion("cluster_id =", value, "clusterId");
            return this;
        }

        public Criteria andObClusterIdEqualTo(Long value) {
            addCriterion("ob_cluster_id =", value, "obClusterId");
            return this;
        }

        public Criteria andObTenantIdEqualTo(Long value) {
            addCriterion("ob_tenant_id =", value, "obTenantId");
            return this;
        }

        public Criteria andFileTypeEqualTo(String value) {
            addCriterion("file_type =", value, "fileType");
            return this;
        }

        public Criteria andFilePathEqualTo(String value) {
            addCriterion("file_path =", value, "filePath");
            return this;
        }

        /**
         * The value is bound as given, with no wildcards added; for example, "/backup/%" matches
         * every path that starts with "/backup/".
         */
        public Criteria andFilePathLike(String value) {
            addCriterion("file_path like", value, "filePath");
            return this;
        }

        public Criteria andStatusEqualTo(String value) {
            addCriterion("status =", value, "status");
            return this;
        }
    }
}
