package com.veldevel.ocp.core.security.util;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * Filters resources by what the current user may do with them. An action is named like
 * "TENANT:READ"; the authority equal to the action grants it on every resource, and the authority
 * "action:id" (e.g. "TENANT:READ:42") on the resource with that id. A call with no authenticated user
 * comes from the program itself (its scheduled jobs, tasks and listeners: the service has no entry point
 * of its own for people) and is granted everything.
 */
@Component
public class ResourceFilterHelper {

    public boolean isResourceAccessible(String action, Long resourceId) {
        Set<String> authorities = currentAuthorities();
        return isGranted(authorities, action, resourceId);
    }

    /**
     * A new list of the resources the current user may perform the action on, in their order.
     */
    public <T> List<T> getAccessibleResources(String action, List<T> resources, Function<T, Long> idFunc) {
        Set<String> authorities = currentAuthorities();
        return resources.stream().filter(resource -> isGranted(authorities, action, idFunc.apply(resource)))
                .collect(Collectors.toList());
    }

    /**
     * @throws AccessDeniedException when the current user may not perform the action on one of them
     */
    public <T> void validateResourcesAccessible(String action, List<T> resources, Function<T, Long> idFunc) {
        Set<String> authorities = currentAuthorities();
        List<Long> denied = resources.stream().map(idFunc).filter(id -> !isGranted(authorities, action, id))
                .collect(Collectors.toList());
        if (!denied.isEmpty()) {
            throw new AccessDeniedException(String.format("%s denied on resources %s", action, denied));
        }
    }

    private static boolean isGranted(Set<String> authorities, String action, Long resourceId) {
        return authorities == null || authorities.contains(action) || (resourceId != null && authorities.contains(action + ":" + resourceId));
    }

    /**
     * The current user's authorities, or null for a call of the program itself.
     */
    private static Set<String> currentAuthorities() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null || !authentication.isAuthenticated()) {
            return null;
        }
        Collection<? extends GrantedAuthority> authorities = authentication.getAuthorities();
        return authorities.stream().map(GrantedAuthority::getAuthority).collect(Collectors.toSet());
    }
}
