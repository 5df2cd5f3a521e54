/*
 * Answers whether a physical backup file exists by asking the dumper for a check result on the
 * URI, parsing that text into sections and reading the records of the "check_exist" section. The
 * connect info and dumper are fixed at construction and shared by every call.
 */
package com.veldevel.ocp.backup.internal.data.file.physical;

import com.veldevel.backup.core.data.file.PhysicalBackupFileParser;
import com.veldevel.backup.core.data.model.DumpedInfoFile;
import com.veldevel.backup.core.data.model.PhysicalBackupFileCheckInfo;
import com.veldevel.backup.core.model.BackupStorageConnectInfo;
import com.veldevel.ocp.backup.internal.data.file.BackupFileChecker;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.exception.NotImplementedException;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.util.Optional;

@lombok.extern.slf4j.Slf4j
public class PhysicalFileUnifiedChecker implements BackupFileChecker {

    private final BackupFileDumper backupFileDumper;

    private final BackupStorageConnectInfo connectInfo;

    public PhysicalFileUnifiedChecker(BackupStorageConnectInfo connectInfo, BackupFileDumper dumper) {
        this.connectInfo = connectInfo;
        this.backupFileDumper = dumper;
    }

    @Override
    public boolean testStorage(String uri) {
        // This checker does not offer storage testing, so every call throws.
        throw new NotImplementedException();
    }

    @Override
    public boolean doesFileExist(String uri) throws Exception {
        String content = backupFileDumper.dumpCheckFileResult(connectInfo, uri);
        PhysicalBackupFileParser parser = PhysicalBackupFileParser.fromString(content);
        DumpedInfoFile dumpedInfoFile = parser.parse();

        // Only a section named exactly "check_exist" counts; if several match, findAny may return
        // any of them.
        Optional<DumpedInfoFile.Section> anySection = dumpedInfoFile.getSections().stream()
            .filter(section -> StringUtils.equals(section.getName(), "check_exist"))
            .findAny();
        if (!anySection.isPresent()) {
            // A dump with no such section is reported as an error rather than as a missing file.
            throw new UnexpectedException(ErrorCodes.BACKUP_PARSER_CHECK_PHYSICAL_FILE_EXIST_ERROR, new Object[] {uri});
        }
        PhysicalBackupFileCheckInfo checkInfo = new PhysicalBackupFileCheckInfo(anySection.get().getRecords());
        log.debug("uri={}, checkInfo={}", uri, checkInfo.toString());

        // The exist flag is used only when the URI reported in the section equals the requested
        // one exactly. Any mismatch, such as a differing prefix or trailing slash, yields false.
        if (StringUtils.equals(uri, checkInfo.getUri())) {
            return checkInfo.isExist();
        }
        return false;
    }
}
