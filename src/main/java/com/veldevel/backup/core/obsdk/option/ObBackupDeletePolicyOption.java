package com.veldevel.backup.core.obsdk.option;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * A tenant's backup delete policy: whether expired backups are deleted automatically and after how
 * many days (the recovery window) a backup expires.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObBackupDeletePolicyOption {

    /**
     * Name the policy is kept under in the cluster.
     */
    public static final String DEFAULT_POLICY_NAME = "default";

    /**
     * Cluster id of the tenant; used when the policy is set from the sys tenant.
     */
    private Long tenantId;

    private boolean autoDeleteExpiredBackup;

    /**
     * Days a backup is kept.
     */
    private Long recoveryWindow;

    /**
     * Unit suffixes of a recovery window value, as in "7d".
     */
    public enum RecoveryWindowUnit {
        D("d");

        @Getter
        private final String value;

        RecoveryWindowUnit(String value) {
            this.value = value;
        }
    }

    /**
     * The recovery window as the cluster writes it, for example "7d".
     */
    public String formatRecoveryWindow() {
        return recoveryWindow + RecoveryWindowUnit.D.getValue();
    }
}
