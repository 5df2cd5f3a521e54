/*
 * Checks version comparison through BackupAbilityUtils, ObSdkUtils, ObVersion, Version and
 * EnhanceVersionUtils on inputs where string order and numeric order differ, where fewer than four
 * parts are given and where a build suffix follows the version. Only the ability test needs the
 * Spring context, because BackupAbilityUtils is an injected bean queried by cluster id.
 */
package com.veldevel.ocp.common.version;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.backup.enums.BackupAbility;
import com.veldevel.ocp.backup.internal.helper.version.EnhanceVersionUtils;
import com.veldevel.ocp.backup.internal.utils.BackupAbilityUtils;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The version rules the backup jobs branch on: numeric, not lexical, order; missing parts count as 0;
 * a build suffix never puts a version before its own short version.
 */
@SpringBootTest
class VersionCompareTest {

    @Autowired
    private BackupAbilityUtils backupAbilityUtils;

    @Test
    void backupAbilityFollowsNumericOrderOfTheConfiguredRanges() {
        // logical [1.4.0.0, 3.0.0.0), physical [2.2.76, 99.0.0.0)
        assertThat(backupAbilityUtils.getBackupAbility(1L, "2.2.8")).isEqualTo(BackupAbility.LOGICAL_BACKUP);
        assertThat(backupAbilityUtils.getBackupAbility(1L, "2.2.77-100000012023"))
                .isEqualTo(BackupAbility.LOGICAL_AND_PHYSICAL);
        assertThat(backupAbilityUtils.getBackupAbility(1L, "3")).isEqualTo(BackupAbility.PHYSICAL_BACKUP);
        assertThat(backupAbilityUtils.getBackupAbility(1L, "4.10.0.0")).isEqualTo(BackupAbility.PHYSICAL_BACKUP);
    }

    @Test
    void versionBeforeAndAfterAsTheJobsCallThem() {
        // Compared as strings "4.2" would sort after "4.10"; numerically 2 is below 10.
        assertThat(ObSdkUtils.versionBefore("4.2.1.0", "4.10.0.0")).isTrue();
        assertThat(ObSdkUtils.versionAfter("4.10.0.0", "4.2.1.0")).isTrue();
        // a 4.0.0.0 cluster takes the 4.x branch (versionAfter includes the target)
        assertThat(ObSdkUtils.versionAfter("4.0.0.0", "4.0.0.0")).isTrue();
        assertThat(ObSdkUtils.versionAfter("4", "4.0.0.0")).isTrue();
        assertThat(ObSdkUtils.versionBefore("3.2.4.0-105000092022041122", "4.0.0.0")).isTrue();
        assertThat(ObSdkUtils.versionBefore("4.3.5.2-102000042025011617", "4.3.5.2")).isFalse();
        assertThat(new ObVersion("4.10.0.0").compareTo(new ObVersion("4.2.1.0"))).isPositive();
        assertThat(Version.compareShortVersion("4.2.1.0-100000012023", "4.2.1")).isZero();
    }

    @Test
    void supportedVersionRangesHonourBoundsNumerically() {
        // The inclusive lower bound 4.2.0 accepts the four-part 4.2.0.0.
        assertThat(EnhanceVersionUtils.supportVersion(List.of("[4.2.0,4.3.0)"), "4.2.0.0")).isTrue();
        // The upper bound is exclusive.
        assertThat(EnhanceVersionUtils.supportVersion(List.of("[4.2.0,4.3.0)"), "4.3.0")).isFalse();
        assertThat(EnhanceVersionUtils.supportVersion(List.of("(4.2.1,∞)"), "4.2.1.0-100000012023")).isFalse();
        assertThat(EnhanceVersionUtils.supportVersion(List.of("(4.2.1,∞)"), "4.10.0.0")).isTrue();
    }
}
