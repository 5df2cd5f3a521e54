/*
 * Groups the user, info and database accessors of one tenant connection. Each is built once over
 * the same connect template, so they share its connection pool and connect properties.
 */
package com.veldevel.ocp.obsdk.accessor;

import com.veldevel.ocp.obsdk.connector.ObConnectTemplate;

import org.apache.commons.lang3.Validate;

/**
 * The accessors of one tenant connection.
 */
public class ObAccessor {

    private final UserAccessor userAccessor;
    private final InfoAccessor infoAccessor;
    private final DatabaseAccessor databaseAccessor;

    /**
     * All three accessors keep this one template, so every statement they send runs as the same
     * tenant user.
     */
    public ObAccessor(ObConnectTemplate connectTemplate) {
        Validate.notNull(connectTemplate, "connectTemplate must not be null");
        this.userAccessor = new UserAccessor(connectTemplate);
        this.infoAccessor = new InfoAccessor(connectTemplate);
        this.databaseAccessor = new DatabaseAccessor(connectTemplate);
    }

    public UserAccessor user() {
        return userAccessor;
    }

    public InfoAccessor info() {
        return infoAccessor;
    }

    public DatabaseAccessor database() {
        return databaseAccessor;
    }
}
