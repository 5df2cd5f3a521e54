package com.veldevel.ocp.core.model.credential;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A stored credential (table credential): the kind of resource it opens and, for a database, its JDBC
 * secret.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Credential {
    private Long id;
    private AccessTargetType accessTarget;
    private ObJdbcSecret obJdbcSecret;
}
