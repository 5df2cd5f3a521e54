/*
 * Lists and creates the users of a tenant and grants them privileges. Each method asks the connect
 * properties for the compatibility mode and picks the MySQL or the Oracle form of its statement.
 * MySQL mode binds user names and passwords as parameters, while Oracle mode splices checked
 * identifiers and a pattern-checked password into the text. Database privileges are granted in
 * MySQL mode only and roles in Oracle mode only; calling either in the other mode fails before any
 * statement is sent.
 */
package com.veldevel.ocp.obsdk.accessor;

import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.obsdk.accessor.user.model.ObUser;
import com.veldevel.ocp.obsdk.connector.ObConnectTemplate;
import com.veldevel.ocp.obsdk.enums.DbPrivType;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Validate;

/**
 * The database users of the connected tenant, in the tenant's own dialect (MySQL or Oracle mode).
 */
public class UserAccessor {

    private static final String MYSQL_USERS_SQL = "SELECT user AS user_name FROM mysql.user";
    private static final String ORACLE_USERS_SQL = "SELECT username AS user_name FROM DBA_USERS";

    /**
     * Oracle mode takes a password only as a quoted name, not as a parameter, so it is limited to these
     * characters.
     */
    private static final Pattern ORACLE_PASSWORD = Pattern.compile("[A-Za-z0-9_#$%^&*()+=.,:;!@~-]+");

    private final ObConnectTemplate connectTemplate;

    public UserAccessor(ObConnectTemplate connectTemplate) {
        Validate.notNull(connectTemplate, "connectTemplate must not be null");
        this.connectTemplate = connectTemplate;
    }

    public List<ObUser> listUsers() {
        // Both queries alias their name column to user_name, so one row mapper serves both modes.
        return connectTemplate.query(isOracleMode() ? ORACLE_USERS_SQL : MYSQL_USERS_SQL,
                (rs, rowNum) -> ObUser.builder().userName(rs.getString("user_name")).build());
    }

    public void createUser(String username, String password) {
        Validate.notBlank(username, "username must not be blank");
        Validate.notBlank(password, "password must not be blank");
        if (isOracleMode()) {
            // A password holding any character outside the pattern, such as a double quote or a
            // space, fails the match and is refused with IllegalArgumentException before the
            // statement is built.
            Validate.isTrue(ORACLE_PASSWORD.matcher(password).matches(), "password holds unsupported characters");
            connectTemplate.execute("CREATE USER " + ObSdkUtils.checkIdentifier(username)
                    + " IDENTIFIED BY \"" + password + "\"");
        } else {
            connectTemplate.update("CREATE USER ? IDENTIFIED BY ?", username, password);
        }
    }

    /**
     * Grants the privileges on every object of the database (MySQL mode).
     */
    public void grantDbPrivilege(String username, String dbName, List<DbPrivType> privileges) {
        Validate.notBlank(username, "username must not be blank");
        Validate.notEmpty(privileges, "privileges must not be empty");
        Validate.validState(!isOracleMode(), "database privileges are granted in MySQL mode only");
        // Privileges are joined by their enum names with duplicates dropped, so [SELECT, SELECT]
        // becomes "SELECT". The user name is bound as a parameter, while the database name is
        // spliced in after checkIdentifier.
        String privilegeList = privileges.stream().map(DbPrivType::name).distinct()
                .collect(Collectors.joining(", "));
        connectTemplate.update("GRANT " + privilegeList + " ON " + ObSdkUtils.checkIdentifier(dbName) + ".* TO ?",
                username);
    }

    /**
     * Grants the roles to the user (Oracle mode).
     */
    public void grantRoles(String username, List<String> roles) {
        Validate.notEmpty(roles, "roles must not be empty");
        Validate.validState(isOracleMode(), "roles are granted in Oracle mode only");
        // Every role and the user name pass checkIdentifier before they are joined, so roles r1
        // and r2 become the list "r1, r2".
        String roleList = roles.stream().map(ObSdkUtils::checkIdentifier).collect(Collectors.joining(", "));
        connectTemplate.execute("GRANT " + roleList + " TO " + ObSdkUtils.checkIdentifier(username));
    }

    private boolean isOracleMode() {
        return connectTemplate.getConnectProperties().getCompatibilityMode() == TenantMode.ORACLE;
    }
}
