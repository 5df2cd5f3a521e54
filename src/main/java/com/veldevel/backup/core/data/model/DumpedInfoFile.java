package com.veldevel.backup.core.data.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The text a backup host prints when it dumps a physical backup file, as key/value records
 * grouped into named sections.
 */
@Data
@NoArgsConstructor
public class DumpedInfoFile {

    private List<Section> sections = new ArrayList<>();

    /**
     * Every record of the file in file order, whatever section it is in; a key that occurs more
     * than once keeps its last value.
     */
    private Map<String, String> plainRecords = new LinkedHashMap<>();

    /**
     * A named group of records, in file order.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Section {
        private String name;
        private Map<String, String> records = new LinkedHashMap<>();
    }
}
