package com.veldevel.backup.core.obsdk.model;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One backup set or log piece a restore would use, as a restore preview reports it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObRestorePreviewItem {

    /**
     * BACKUP_SET or BACKUP_PIECE.
     */
    private String backupType;

    private String backupId;

    private String previewPath;

    private String fileStatus;
}
