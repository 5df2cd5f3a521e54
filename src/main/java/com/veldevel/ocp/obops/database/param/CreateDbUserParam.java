package com.veldevel.ocp.obops.database.param;

import java.util.List;

import lombok.Data;
import lombok.ToString;

/**
 * A database user to create, with its password and the roles to grant it.
 */
@Data
public class CreateDbUserParam {
    private String username;
    @ToString.Exclude
    private String password;
    private List<String> roles;
}
