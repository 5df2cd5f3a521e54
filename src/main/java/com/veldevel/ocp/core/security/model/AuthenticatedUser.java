package com.veldevel.ocp.core.security.model;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * A signed-in user of the platform, the principal of Spring Security's authentication: the user's id
 * and name, the uid that identifies the user to the services the platform calls, and the authorities
 * granted.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AuthenticatedUser implements UserDetails {
    private Long id;
    private String username;
    private String uid;
    @ToString.Exclude
    private String password;
    private Collection<GrantedAuthority> authorities;
}
