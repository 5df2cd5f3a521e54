/*
 * Loads a user by name with one query and turns the comma-separated authorities column into the
 * granted authorities of the principal.
 */
package com.veldevel.ocp.service.iam.user;

import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.security.model.AuthenticatedUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.stereotype.Service;

/**
 * The users of the platform, kept in metadb (table iam_user): name, uid, password hash and the
 * authorities granted, comma-separated.
 */
@Service
public class UserService {

    private static final String SELECT_USER =
            "SELECT id, username, uid, password, authorities FROM iam_user WHERE username = ?";

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * The user of the name, as the principal of an authentication.
     *
     * @throws UnexpectedException when there is no such user
     */
    public AuthenticatedUser findAuthenticatedUser(String username) {
        // Null or blank names are rejected before any query is run.
        Validate.notBlank(username, "username must not be blank");
        List<AuthenticatedUser> users = jdbcTemplate.query(SELECT_USER, (rs, rowNum) -> AuthenticatedUser.builder()
                .id(rs.getLong("id"))
                .username(rs.getString("username"))
                .uid(rs.getString("uid"))
                .password(rs.getString("password"))
                .authorities(authorities(rs.getString("authorities")))
                .build(), username);
        // With no row, the call fails with an exception carrying the name. With several rows, the
        // first one returned is used.
        if (users.isEmpty()) {
            throw new UnexpectedException(ErrorCodes.BACKUP_COMMON_REQUEST_OBJECT_NOT_EXISTED, "user " + username);
        }
        return users.get(0);
    }

    private static Collection<GrantedAuthority> authorities(String authorities) {
        // A null or blank column gives an empty, modifiable list, so the user has no authorities.
        if (StringUtils.isBlank(authorities)) {
            return new ArrayList<>();
        }
        // Example: "ROLE_A, ROLE_B, ," splits into ROLE_A, ROLE_B and a blank token. Trimming and
        // dropping the empty one gives two authorities, in column order.
        return Arrays.stream(StringUtils.split(authorities, ','))
                .map(String::trim)
                .filter(StringUtils::isNotEmpty)
                .map(SimpleGrantedAuthority::new)
                .collect(Collectors.toList());
    }
}
