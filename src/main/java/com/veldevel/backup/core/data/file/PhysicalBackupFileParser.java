package com.veldevel.backup.core.data.file;

import com.veldevel.backup.core.data.model.DumpedInfoFile;

import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Parses the dump of a physical backup file into a {@link DumpedInfoFile}. The dump is line
 * based: a line "[name]" starts a section, a line "key: value" or "key = value" (optionally
 * led by "|--") is a record of the current section, and any other line is ignored. Records before
 * the first section belong to no section but are still plain records.
 */
public class PhysicalBackupFileParser {

    private static final Pattern SECTION_PATTERN = Pattern.compile("^\\s*\\[([^\\]]+)\\]\\s*$");
    private static final Pattern RECORD_PATTERN =
            Pattern.compile("^\\s*(?:\\|--\\s*)?([A-Za-z0-9_.\\-]+)\\s*[:=]\\s*(.*?)\\s*$");

    private final String content;

    private PhysicalBackupFileParser(String content) {
        this.content = content;
    }

    public static PhysicalBackupFileParser fromString(String content) {
        return new PhysicalBackupFileParser(content);
    }

    public DumpedInfoFile parse() {
        DumpedInfoFile file = new DumpedInfoFile();
        DumpedInfoFile.Section current = null;
        for (String line : StringUtils.defaultString(content).split("\\r?\\n")) {
            Matcher section = SECTION_PATTERN.matcher(line);
            if (section.matches()) {
                current = new DumpedInfoFile.Section(section.group(1).trim(), new LinkedHashMap<>());
                file.getSections().add(current);
                continue;
            }
            Matcher record = RECORD_PATTERN.matcher(line);
            if (record.matches()) {
                if (current != null) {
                    current.getRecords().put(record.group(1), record.group(2));
                }
                file.getPlainRecords().put(record.group(1), record.group(2));
            }
        }
        return file;
    }
}
