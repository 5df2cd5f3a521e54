package com.veldevel.ocp.backup.entity.example;

/**
 * Query object for table backup_storage; see {@link BaseExample}.
 */
public class OcpBackupStorageEntityExample extends BaseExample<OcpBackupStorageEntityExample.Criteria> {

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

        public Criteria andConfigNameEqualTo(String value) {
            addCriterion("config_name =", value, "configName");
            return this;
        }
    }
}
