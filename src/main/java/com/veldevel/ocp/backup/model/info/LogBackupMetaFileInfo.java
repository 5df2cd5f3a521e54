package com.veldevel.ocp.backup.model.info;

import java.io.StringReader;
import java.util.Properties;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * The meta file of one logical log data file: the earliest and latest transaction it holds, in
 * microseconds since the epoch. The file holds "key=value" lines with the keys
 * "min_trans_timestamp" and "max_trans_timestamp".
 */
@Data
@NoArgsConstructor
public class LogBackupMetaFileInfo {

    private static final String MIN_KEY = "min_trans_timestamp";
    private static final String MAX_KEY = "max_trans_timestamp";

    private Long metaMinTransTimestamp;

    private Long metaMaxTransTimestamp;

    @SneakyThrows
    public LogBackupMetaFileInfo(String content) {
        Properties properties = new Properties();
        properties.load(new StringReader(StringUtils.defaultString(content)));
        this.metaMinTransTimestamp = readTimestamp(properties, MIN_KEY);
        this.metaMaxTransTimestamp = readTimestamp(properties, MAX_KEY);
    }

    private static Long readTimestamp(Properties properties, String key) {
        String value = StringUtils.trim(properties.getProperty(key));
        Validate.isTrue(StringUtils.isNumeric(value), "invalid log backup meta, %s=%s", key, value);
        return Long.valueOf(value);
    }
}
