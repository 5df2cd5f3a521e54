package com.veldevel.ocp.backup.internal.utils;

import com.veldevel.ocp.backup.model.DatabaseTables;
import com.veldevel.ocp.backup.model.TableRestoreObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Converts the objects of a table or database restore to and from the lists the cluster takes and
 * reports: items joined by commas, names in backquotes, "`db`.`table`" for a table, "`db`.*" or "`db`"
 * for a whole database, and "source:target" for a remapped name.
 */
public final class TableUtils {

    private static final String ALL_TABLES = "*";

    private TableUtils() {
    }

    /**
     * The restored objects as "`db`.`table`" items, a whole database as "`db`.*"; null when there are
     * none.
     */
    public static String buildTableWhiteListStr(List<TableRestoreObject> objects) {
        if (CollectionUtils.isEmpty(objects)) {
            return null;
        }
        return objects.stream().map(object -> qualifiedName(object.getSourceDatabase(), object.getSourceTable()))
                .distinct().collect(Collectors.joining(","));
    }

    /**
     * The tables a table recovery covers, in the same form as the white list.
     */
    public static String buildTableList(List<TableRestoreObject> objects) {
        return buildTableWhiteListStr(objects);
    }

    /**
     * "source:target" items for the objects restored under another database or table name; null when
     * every object keeps its name.
     */
    public static String buildRemapTableList(List<TableRestoreObject> objects) {
        if (CollectionUtils.isEmpty(objects)) {
            return null;
        }
        List<String> remaps = new ArrayList<>();
        for (TableRestoreObject object : objects) {
            String targetDatabase = StringUtils.defaultIfBlank(object.getTargetDatabase(), object.getSourceDatabase());
            String targetTable = StringUtils.defaultIfBlank(object.getTargetTable(), object.getSourceTable());
            if (StringUtils.equals(targetDatabase, object.getSourceDatabase())
                    && StringUtils.equals(targetTable, object.getSourceTable())) {
                continue;
            }
            remaps.add(qualifiedName(object.getSourceDatabase(), object.getSourceTable()) + ":"
                    + qualifiedName(targetDatabase, targetTable));
        }
        return remaps.isEmpty() ? null : String.join(",", remaps);
    }

    /**
     * Databases restored under another name, from "`src`:`target`" items.
     */
    public static List<TableRestoreObject> parseRemapDbList(String remapDbList) {
        List<TableRestoreObject> result = new ArrayList<>();
        for (String item : splitItems(remapDbList)) {
            List<String> sides = splitOutsideQuotes(item, ':');
            String source = unquote(sides.get(0));
            String target = sides.size() > 1 ? unquote(sides.get(1)) : source;
            result.add(TableRestoreObject.builder().sourceDatabase(source).targetDatabase(target).build());
        }
        return result;
    }

    /**
     * Tables restored under another name, from "`db`.`t`:`db2`.`t2`" items.
     */
    public static List<TableRestoreObject> parseRemapTableList(String remapTableList) {
        List<TableRestoreObject> result = new ArrayList<>();
        for (String item : splitItems(remapTableList)) {
            List<String> sides = splitOutsideQuotes(item, ':');
            String[] source = databaseAndTable(sides.get(0));
            String[] target = sides.size() > 1 ? databaseAndTable(sides.get(1)) : source;
            result.add(TableRestoreObject.builder()
                    .sourceDatabase(source[0]).sourceTable(source[1])
                    .targetDatabase(target[0]).targetTable(target[1])
                    .build());
        }
        return result;
    }

    /**
     * Each database and table restored under its own name.
     */
    public static List<TableRestoreObject> convert(List<DatabaseTables> databaseTablesList) {
        if (CollectionUtils.isEmpty(databaseTablesList)) {
            return Collections.emptyList();
        }
        List<TableRestoreObject> result = new ArrayList<>();
        for (DatabaseTables databaseTables : databaseTablesList) {
            String database = databaseTables.getDatabaseName();
            if (CollectionUtils.isEmpty(databaseTables.getTableNames())) {
                result.add(TableRestoreObject.builder().sourceDatabase(database).targetDatabase(database).build());
                continue;
            }
            databaseTables.getTableNames().forEach(table -> result.add(TableRestoreObject.builder()
                    .sourceDatabase(database).sourceTable(table)
                    .targetDatabase(database).targetTable(table)
                    .build()));
        }
        return result;
    }

    /**
     * Whole databases from "`db1`,`db2`".
     */
    public static List<DatabaseTables> parseDatabaseList(String databaseList) {
        return splitItems(databaseList).stream()
                .map(item -> new DatabaseTables(databaseAndTable(item)[0]))
                .collect(Collectors.toList());
    }

    /**
     * Tables grouped by database from "`db`.`t`" items; "`db`.*" or a bare database stands for the whole
     * database and gives it no table names.
     */
    public static List<DatabaseTables> parseTableList(String tableList) {
        Map<String, DatabaseTables> databases = new LinkedHashMap<>();
        for (String item : splitItems(tableList)) {
            String[] names = databaseAndTable(item);
            DatabaseTables databaseTables = databases.computeIfAbsent(names[0], DatabaseTables::new);
            if (names[1] != null) {
                if (databaseTables.getTableNames() == null) {
                    databaseTables.setTableNames(new ArrayList<>());
                }
                databaseTables.getTableNames().add(names[1]);
            }
        }
        return new ArrayList<>(databases.values());
    }

    private static String qualifiedName(String database, String table) {
        String quotedDatabase = quote(database);
        if (StringUtils.isBlank(table) || ALL_TABLES.equals(table)) {
            return quotedDatabase + "." + ALL_TABLES;
        }
        return quotedDatabase + "." + quote(table);
    }

    private static String quote(String name) {
        return "`" + StringUtils.replace(name, "`", "``") + "`";
    }

    private static String unquote(String name) {
        String trimmed = StringUtils.trim(name);
        if (trimmed != null && trimmed.length() >= 2 && trimmed.startsWith("`") && trimmed.endsWith("`")) {
            return StringUtils.replace(trimmed.substring(1, trimmed.length() - 1), "``", "`");
        }
        return trimmed;
    }

    /**
     * Database and table of "`db`.`t`"; the table is null for "`db`", "`db`.*" and "db".
     */
    private static String[] databaseAndTable(String item) {
        List<String> parts = splitOutsideQuotes(item, '.');
        String database = unquote(parts.get(0));
        String table = parts.size() > 1 ? unquote(parts.get(1)) : null;
        if (ALL_TABLES.equals(table) || StringUtils.isBlank(table)) {
            table = null;
        }
        return new String[] {database, table};
    }

    private static List<String> splitItems(String list) {
        if (StringUtils.isBlank(list)) {
            return Collections.emptyList();
        }
        return splitOutsideQuotes(list, ',').stream().filter(StringUtils::isNotBlank).map(StringUtils::trim)
                .collect(Collectors.toList());
    }

    /**
     * Splits on the separator where it is not inside backquotes.
     */
    private static List<String> splitOutsideQuotes(String text, char separator) {
        List<String> parts = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (char c : text.toCharArray()) {
            if (c == '`') {
                quoted = !quoted;
            }
            if (c == separator && !quoted) {
                parts.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        parts.add(current.toString());
        return parts;
    }
}
