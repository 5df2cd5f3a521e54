/*
 * Static conversions between task table columns and Java values, shared by the task repositories.
 * Every conversion maps null to null. Times pass through an Instant, so the instant is kept but
 * not the original offset. JSON columns go through one shared Jackson mapper.
 */
package com.veldevel.ocp.core.metadb.repo.task;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * Conversions between the task tables' columns and Java values: times, nullable numbers and the JSON
 * columns.
 */
public final class TaskRowSupport {

    /**
     * findAndAddModules registers the Jackson modules found on the classpath, such as one for
     * java.time types. One configured ObjectMapper can safely serve all threads.
     */
    private static final ObjectMapper MAPPER = JsonMapper.builder().findAndAddModules().build();

    private TaskRowSupport() {
    }

    public static Timestamp toTimestamp(OffsetDateTime time) {
        // Going through toInstant drops the offset: 10:00+02:00 is stored as the instant 08:00Z.
        return time == null ? null : Timestamp.from(time.toInstant());
    }

    public static Timestamp toTimestamp(Date time) {
        return time == null ? null : new Timestamp(time.getTime());
    }

    public static OffsetDateTime getOffsetDateTime(ResultSet rs, String column) throws SQLException {
        Timestamp timestamp = rs.getTimestamp(column);
        // The instant is read back in the JVM's default zone. On a UTC host, a value written as
        // 10:00+02:00 returns as 08:00Z: the same instant with a different offset.
        return timestamp == null ? null : OffsetDateTime.ofInstant(timestamp.toInstant(), ZoneId.systemDefault());
    }

    public static Date getDate(ResultSet rs, String column) throws SQLException {
        Timestamp timestamp = rs.getTimestamp(column);
        return timestamp == null ? null : new Date(timestamp.getTime());
    }

    public static Long getLong(ResultSet rs, String column) throws SQLException {
        // getLong returns 0 for SQL NULL, so wasNull is what tells the two apart.
        long value = rs.getLong(column);
        return rs.wasNull() ? null : value;
    }

    public static Integer getInteger(ResultSet rs, String column) throws SQLException {
        int value = rs.getInt(column);
        // Same NULL handling as getLong, using getInt.
        return rs.wasNull() ? null : value;
    }

    public static String toJson(Object value) {
        if (value == null) {
            return null;
        }
        try {
            // JsonProcessingException is wrapped in an unchecked exception, so callers such as the
            // JDBC lambdas need not declare it.
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("cannot serialize task column value", e);
        }
    }

    public static <T> T fromJson(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        try {
            // For Context, a JSON object is built through its @JsonCreator map constructor.
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("cannot parse task column value", e);
        }
    }
}
