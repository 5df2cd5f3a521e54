package com.veldevel.ocp.service.ob.obsdk.factory;

import org.springframework.stereotype.Component;

/**
 * Operators on a cluster's sys tenant as its root user, for changes.
 */
@Component
public class UserObOperatorFactory extends AbstractObOperatorFactory {

    private static final String DB_USER = "root";

    @Override
    protected String getDbUser() {
        return DB_USER;
    }
}
