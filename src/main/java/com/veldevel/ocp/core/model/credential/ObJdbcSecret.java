package com.veldevel.ocp.core.model.credential;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The JDBC secret of a database account: the account and its password.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObJdbcSecret {
    private String clusterName;
    private String tenantName;
    private String username;
    @ToString.Exclude
    private String password;
}
