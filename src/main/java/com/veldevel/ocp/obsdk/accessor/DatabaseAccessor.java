/*
 * Lists and creates the databases of a tenant through the shared connect template. Listing reads
 * schema names from information_schema, and creation builds a CREATE DATABASE command around a
 * name passed through ObSdkUtils.checkIdentifier, because an identifier cannot be bound as a
 * parameter.
 */
package com.veldevel.ocp.obsdk.accessor;

import com.veldevel.ocp.obsdk.connector.ObConnectTemplate;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 * The databases of the connected MySQL-mode tenant.
 */
public class DatabaseAccessor {

    private static final String DATABASES_SQL = "SELECT schema_name FROM information_schema.schemata";

    private final ObConnectTemplate connectTemplate;

    public DatabaseAccessor(ObConnectTemplate connectTemplate) {
        Validate.notNull(connectTemplate, "connectTemplate must not be null");
        this.connectTemplate = connectTemplate;
    }

    public List<String> listDatabases() {
        return connectTemplate.queryForList(DATABASES_SQL, String.class);
    }

    /**
     * A readonly of true appends " READ ONLY" after the checked name; false sends the bare CREATE
     * DATABASE command.
     */
    public void createDatabase(String dbName, boolean readonly) {
        connectTemplate.execute("CREATE DATABASE " + ObSdkUtils.checkIdentifier(dbName)
                + (readonly ? " READ ONLY" : ""));
    }
}
