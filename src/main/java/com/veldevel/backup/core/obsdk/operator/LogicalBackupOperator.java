package com.veldevel.backup.core.obsdk.operator;

import com.veldevel.backup.core.obsdk.AbstractBackupOperator;
import com.veldevel.backup.core.obsdk.model.TenantJobProgress;
import com.veldevel.backup.core.template.ObBackupJdbcTemplate;

import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 * The cluster side of logical restore: the restore jobs the cluster keeps for a restored tenant,
 * which a failed or canceled restore leaves behind and which are deleted before the tenant is
 * restored again.
 */
public class LogicalBackupOperator extends AbstractBackupOperator {

    public LogicalBackupOperator(ObBackupJdbcTemplate connectTemplate) {
        super(connectTemplate);
    }

    /**
     * Restore jobs of the tenant with the given job id.
     */
    public List<TenantJobProgress> getRestoreJobList(String tenantName, Long jobId) {
        Validate.notBlank(tenantName, "tenantName must not be blank");
        Validate.notNull(jobId, "jobId must not be null");
        return query("SELECT job_id FROM oceanbase.__all_restore_job WHERE tenant_name = ? AND job_id = ?",
                TenantJobProgress.class, tenantName, jobId);
    }

    public void deleteDirtyRestoreJob(Long jobId) {
        Validate.notNull(jobId, "jobId must not be null");
        execute("DELETE FROM oceanbase.__all_restore_job WHERE job_id = ?", jobId);
    }
}
