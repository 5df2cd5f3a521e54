/*
 * Spring component that connects to each cluster's sys tenant as the fixed user "root". All
 * operator creation comes from AbstractBackupObOperatorFactory, with getDbUser being the only
 * override.
 */
package com.veldevel.ocp.backup.internal.obsdk.factory;

import com.veldevel.ocp.core.security.AuthenticationFacade;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class LoginUserBackupObOperatorFactory extends AbstractBackupObOperatorFactory {

    private static final String DEFAULT_DB_USER = "root";

    @Autowired
    private AuthenticationFacade authenticationFacade;

    @Override
    public String getDbUser() {
        return DEFAULT_DB_USER;
    }

}
