package com.veldevel.ocp.backup.entity.example;

/**
 * Query object for table backup_restore_service; see {@link BaseExample}.
 */
public class OcpBackupRestoreServiceEntityExample extends BaseExample<OcpBackupRestoreServiceEntityExample.Criteria> {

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

        public Criteria andHostInfoJsonArrayEqualTo(String value) {
            addCriterion("host_info_json_array =", value, "hostInfoJsonArray");
            return this;
        }
    }
}
