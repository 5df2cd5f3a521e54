package com.veldevel.backup.core.obsdk;

import com.veldevel.backup.core.template.ObBackupJdbcTemplate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.PreparedStatementCallback;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SingleColumnRowMapper;

/**
 * Base of the backup operators and accessors: holds the connection template they send their SQL
 * over and the statement timeout callers may set, and runs commands and queries with the values
 * bound as parameters. Names that a command cannot take as a parameter (tenants, zones) are
 * checked against a plain identifier pattern before they are put into the text.
 */
@Slf4j
public abstract class AbstractBackupOperator {

    protected static final String OB_VERSION_4 = "4.0.0.0";

    protected static final long SYS_TENANT_ID = 1L;

    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_$]*");

    protected final ObBackupJdbcTemplate connectTemplate;

    /**
     * Statement timeout in seconds; 0 leaves the driver's default.
     */
    private long timeoutSeconds;

    protected AbstractBackupOperator(ObBackupJdbcTemplate connectTemplate) {
        this.connectTemplate = connectTemplate;
    }

    public void setTimeoutSeconds(long timeoutSeconds) {
        Validate.isTrue(timeoutSeconds >= 0, "timeoutSeconds must not be negative");
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * True when the connected cluster is 4.0.0.0 or later.
     */
    protected boolean isObVersion4() {
        return !connectTemplate.versionBefore(OB_VERSION_4);
    }

    /**
     * Runs a command. The values are bound to the '?' placeholders in order and are not logged,
     * since destinations and keys carry credentials.
     */
    protected void execute(String sql, Object... args) {
        log.info("execute backup command: {}", sql);
        connectTemplate.execute(sql, (PreparedStatementCallback<Boolean>) ps -> {
            applyTimeout(ps);
            bind(ps, args);
            return ps.execute();
        });
    }

    protected <T> List<T> query(String sql, Class<T> type, Object... args) {
        return query(sql, BeanPropertyRowMapper.newInstance(type), args);
    }

    protected <T> List<T> query(String sql, RowMapper<T> rowMapper, Object... args) {
        log.debug("query backup views: {}", sql);
        return connectTemplate.query(creator(sql, args), rowMapper);
    }

    /**
     * First column of the first row, empty when there is no row or the value is null.
     */
    protected <T> Optional<T> queryScalar(String sql, Class<T> type, Object... args) {
        List<T> values = query(sql, SingleColumnRowMapper.newInstance(type), args);
        return values.isEmpty() ? Optional.empty() : Optional.ofNullable(values.get(0));
    }

    private PreparedStatementCreator creator(String sql, Object... args) {
        return (Connection con) -> {
            PreparedStatement ps = con.prepareStatement(sql);
            applyTimeout(ps);
            bind(ps, args);
            return ps;
        };
    }

    private void applyTimeout(Statement statement) throws SQLException {
        if (timeoutSeconds > 0) {
            statement.setQueryTimeout((int) Math.min(timeoutSeconds, Integer.MAX_VALUE));
        }
    }

    private static void bind(PreparedStatement ps, Object... args) throws SQLException {
        for (int i = 0; args != null && i < args.length; i++) {
            ps.setObject(i + 1, args[i]);
        }
    }

    /**
     * Current value of a cluster parameter, read from the parameter view of clusters before 4.0
     * (the option parameters changed here exist only there); null when it is not found.
     */
    protected String getClusterParameter(String name) {
        return queryScalar("SELECT value FROM oceanbase.__all_virtual_sys_parameter_stat WHERE name = ? LIMIT 1",
                String.class, name).orElse(null);
    }

    /**
     * Rewrites some keys of an option parameter such as backup_dest_option ("a=1&b=2"), keeping
     * its other keys. The parameter name is one of the operators' constants.
     */
    protected void updateOptionParameter(String parameterName, Map<String, String> updates) {
        Map<String, String> options = parseOptions(getClusterParameter(parameterName));
        options.putAll(updates);
        execute("ALTER SYSTEM SET " + identifier(parameterName) + " = ?", formatOptions(options));
    }

    /**
     * Returns the name unchanged when it is a plain identifier (letters, digits, '_' and '$', not
     * starting with a digit), so it can stand in a command that takes no parameter there.
     */
    protected static String identifier(String name) {
        Validate.notBlank(name, "name must not be blank");
        Validate.isTrue(IDENTIFIER.matcher(name).matches(), "invalid name: %s", name);
        return name;
    }

    /**
     * "?, ?, ?" for the given number of values.
     */
    protected static String placeholders(int count) {
        return String.join(", ", Collections.nCopies(count, "?"));
    }

    /**
     * Parses an option string such as "a=1&b=2" into its keys and values, in order. A null or
     * blank string gives an empty map.
     */
    protected static Map<String, String> parseOptions(String options) {
        Map<String, String> map = new LinkedHashMap<>();
        if (StringUtils.isBlank(options)) {
            return map;
        }
        for (String item : options.split("&")) {
            if (StringUtils.isBlank(item)) {
                continue;
            }
            map.put(StringUtils.trim(StringUtils.substringBefore(item, "=")),
                    StringUtils.trim(StringUtils.substringAfter(item, "=")));
        }
        return map;
    }

    protected static String formatOptions(Map<String, String> options) {
        return options.entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining("&"));
    }

    /**
     * WHERE conditions with their bound values, built only from the filters that are set.
     * Column names are fixed by the operators, never taken from input.
     */
    protected static final class Conditions {

        private final List<String> clauses = new ArrayList<>();

        private final List<Object> args = new ArrayList<>();

        public Conditions() {
        }

        public Conditions eq(String column, Object value) {
            if (value != null) {
                clauses.add(column + " = ?");
                args.add(value);
            }
            return this;
        }

        public Conditions ge(String column, Object value) {
            if (value != null) {
                clauses.add(column + " >= ?");
                args.add(value);
            }
            return this;
        }

        public Conditions le(String column, Object value) {
            if (value != null) {
                clauses.add(column + " <= ?");
                args.add(value);
            }
            return this;
        }

        public Conditions in(String column, Collection<?> values) {
            if (CollectionUtils.isNotEmpty(values)) {
                clauses.add(column + " IN (" + placeholders(values.size()) + ")");
                args.addAll(values);
            }
            return this;
        }

        /**
         * A fixed clause with its own placeholders.
         */
        public Conditions add(String clause, Object... values) {
            clauses.add(clause);
            Collections.addAll(args, values);
            return this;
        }

        public String where() {
            return clauses.isEmpty() ? "" : " WHERE " + String.join(" AND ", clauses);
        }

        public Object[] args() {
            return args.toArray();
        }

        /**
         * The bound values followed by extra ones, for clauses appended after the WHERE.
         */
        public Object[] args(Object... extra) {
            List<Object> all = new ArrayList<>(args);
            Collections.addAll(all, extra);
            return all.toArray();
        }
    }
}
