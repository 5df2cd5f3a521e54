package com.veldevel.ocp.obsdk.exception;

import java.sql.SQLException;

import org.springframework.jdbc.UncategorizedSQLException;

/**
 * An error the cluster returned for a statement, with the cluster's own error code. Its message is the
 * cluster's message alone; the statement is kept for {@link #getDebugMessage()}.
 */
public class OceanBaseException extends UncategorizedSQLException {

    private final String task;

    public OceanBaseException(String task, String sql, SQLException cause) {
        super(task, sql, cause);
        this.task = task;
    }

    /**
     * The cluster's error code, e.g. 4179.
     */
    public int getErrorCode() {
        return getSQLException().getErrorCode();
    }

    @Override
    public String getMessage() {
        return getSQLException().getMessage();
    }

    /**
     * Everything known of the failure, for logs: task, error code, SQL state, message and statement.
     * Statements carry their values as parameters, so the text holds no secrets.
     */
    public String getDebugMessage() {
        return String.format("%s failed: errorCode=%d, sqlState=%s, message=%s, sql=[%s]", task, getErrorCode(),
                getSQLException().getSQLState(), getMessage(), getSql());
    }
}
