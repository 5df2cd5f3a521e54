package com.veldevel.ocp.backup.model.info;

import java.io.StringReader;
import java.util.Properties;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * The checkpoint file of a logical log backup, naming the log data file being written. The file
 * holds "key=value" lines; "file_id" is the data file's id.
 */
@Data
@NoArgsConstructor
public class LogBackupCheckpointFileInfo {

    private static final String FILE_ID_KEY = "file_id";

    private Long backupDataFileId;

    @SneakyThrows
    public LogBackupCheckpointFileInfo(String content) {
        Properties properties = new Properties();
        properties.load(new StringReader(StringUtils.defaultString(content)));
        String fileId = StringUtils.trim(properties.getProperty(FILE_ID_KEY));
        Validate.isTrue(StringUtils.isNumeric(fileId), "invalid log backup checkpoint, %s=%s", FILE_ID_KEY, fileId);
        this.backupDataFileId = Long.valueOf(fileId);
    }
}
