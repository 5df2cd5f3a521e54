/*
 * Reads stored credentials with an SQL query built from the non-null search fields and maps each
 * row to a Credential, decrypting the password on the way. The encryptor is built on first use
 * from the two settings, so a missing setting fails only when a stored password is actually read.
 */
package com.veldevel.ocp.service.credential;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.ObJdbcSecret;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.crypto.encrypt.Encryptors;
import org.springframework.security.crypto.encrypt.TextEncryptor;
import org.springframework.stereotype.Service;

/**
 * The credentials kept in metadb (table credential). Passwords are stored encrypted with AES-256 (GCM)
 * under a key derived from the settings ocp.credential.encrypt.secret and ocp.credential.encrypt.salt
 * (hex), as {@link Encryptors#delux(CharSequence, CharSequence)} writes them, and are given out
 * decrypted.
 */
@Slf4j
@Service
public class CredentialService {

    /**
     * WHERE 1 = 1 lets every filter below be appended the same way, as an AND clause.
     */
    private static final String SELECT_SQL =
            "SELECT id, access_target, cluster_name, tenant_name, username, password FROM credential WHERE 1 = 1";

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Value("${ocp.credential.encrypt.secret:}")
    private String encryptSecret;

    @Value("${ocp.credential.encrypt.salt:}")
    private String encryptSalt;

    /**
     * Built lazily by encryptor(); it is volatile so that a built instance is visible to other
     * threads.
     */
    private volatile TextEncryptor encryptor;

    public List<Credential> listCredentials(SearchCredentialParam param) {
        Validate.notNull(param, "param must not be null");
        StringBuilder sql = new StringBuilder(SELECT_SQL);
        List<Object> args = new ArrayList<>();
        // Each non-null field adds a bound parameter. For example, clusterName c1 and username
        // root give WHERE 1 = 1 AND cluster_name = ? AND username = ? ORDER BY id, with arguments
        // c1 and root.
        if (param.getResourceType() != null) {
            sql.append(" AND access_target = ?");
            args.add(param.getResourceType().name());
        }
        if (param.getClusterName() != null) {
            sql.append(" AND cluster_name = ?");
            args.add(param.getClusterName());
        }
        if (param.getTenantName() != null) {
            sql.append(" AND tenant_name = ?");
            args.add(param.getTenantName());
        }
        if (param.getUsername() != null) {
            sql.append(" AND username = ?");
            args.add(param.getUsername());
        }
        sql.append(" ORDER BY id");
        // Unknown access_target names map to null through EnumUtils.getEnum. A decryption failure
        // on any row fails the whole query.
        return jdbcTemplate.query(sql.toString(), (rs, rowNum) -> Credential.builder()
                .id(rs.getLong("id"))
                .accessTarget(EnumUtils.getEnum(AccessTargetType.class, rs.getString("access_target")))
                .obJdbcSecret(ObJdbcSecret.builder()
                        .clusterName(rs.getString("cluster_name"))
                        .tenantName(rs.getString("tenant_name"))
                        .username(rs.getString("username"))
                        .password(decrypt(rs.getString("password")))
                        .build())
                .build(), args.toArray());
    }

    private String decrypt(String encryptedPassword) {
        // A row without a password gives null and does not need the encryptor.
        if (encryptedPassword == null) {
            return null;
        }
        return encryptor().decrypt(encryptedPassword);
    }

    private TextEncryptor encryptor() {
        if (encryptor == null) {
            // Blank settings raise IllegalStateException. Decrypting text written under a
            // different secret or salt also throws.
            Validate.validState(StringUtils.isNotBlank(encryptSecret),
                    "setting ocp.credential.encrypt.secret is not set, stored credentials cannot be read");
            Validate.validState(StringUtils.isNotBlank(encryptSalt),
                    "setting ocp.credential.encrypt.salt is not set, stored credentials cannot be read");
            encryptor = Encryptors.delux(encryptSecret, encryptSalt);
        }
        return encryptor;
    }
}
