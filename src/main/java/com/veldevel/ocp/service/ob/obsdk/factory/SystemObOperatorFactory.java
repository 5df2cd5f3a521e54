package com.veldevel.ocp.service.ob.obsdk.factory;

import org.springframework.stereotype.Component;

/**
 * Operators on a cluster's sys tenant as the platform's own monitoring user, for reads.
 */
@Component
public class SystemObOperatorFactory extends AbstractObOperatorFactory {

    private static final String DB_USER = "ocp_monitor";

    @Override
    protected String getDbUser() {
        return DB_USER;
    }
}
