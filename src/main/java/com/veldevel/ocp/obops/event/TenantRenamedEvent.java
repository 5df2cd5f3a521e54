package com.veldevel.ocp.obops.event;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.springframework.context.ApplicationEvent;

/**
 * Published when a tenant has been renamed.
 */
@Getter
public class TenantRenamedEvent extends ApplicationEvent {

    private final RenameContext context;

    public TenantRenamedEvent(Object source, RenameContext context) {
        super(source);
        this.context = context;
    }

    /**
     * The tenant renamed, and its old and new names.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class RenameContext {
        private Long tenantId;
        private String oldName;
        private String newName;
    }
}
