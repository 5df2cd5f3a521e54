package com.veldevel.ocp.executor.model.backup;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The agent's answer to a listing of physical backup files on object storage. The message says why
 * it failed.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ListPhysicalBackupFileResult {
    private boolean successful;
    private String message;
    private FileList files;

    /**
     * The names listed, as the storage returns them.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class FileList {
        private List<String> contents;
    }
}
