package com.veldevel.ocp.core.security.util;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Facts about the web request the current thread serves.
 */
public final class WebRequestUtils {

    private WebRequestUtils() {}

    /**
     * Whether the current thread serves a web request made by an authenticated (non-anonymous) user.
     */
    public static boolean isWebAuth() {
        if (RequestContextHolder.getRequestAttributes() == null) {
            return false;
        }
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication != null && authentication.isAuthenticated()
                && !(authentication instanceof AnonymousAuthenticationToken);
    }
}
