package com.veldevel.ocp.core.security;

import com.veldevel.ocp.core.security.model.AuthenticatedUser;

import java.util.Locale;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * The current user and locale: the {@link AuthenticatedUser} that is the principal of the current
 * thread's Spring Security authentication, and the locale of the current request.
 */
@Component
public class AuthenticationFacade {

    /**
     * @throws IllegalStateException when the current thread has no authenticated user
     */
    private AuthenticatedUser currentUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null || !authentication.isAuthenticated()
                || !(authentication.getPrincipal() instanceof AuthenticatedUser)) {
            throw new IllegalStateException("no authenticated user in the current security context");
        }
        return (AuthenticatedUser) authentication.getPrincipal();
    }

    public Long currentUserId() {
        return currentUser().getId();
    }

    public String currentUserName() {
        return currentUser().getUsername();
    }

    public String currentUid() {
        return currentUser().getUid();
    }

    /**
     * The locale of the current request, or the default locale outside a request.
     */
    public Locale currentLocale() {
        return LocaleContextHolder.getLocale();
    }
}
