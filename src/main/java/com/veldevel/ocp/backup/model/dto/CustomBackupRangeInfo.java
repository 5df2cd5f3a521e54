package com.veldevel.ocp.backup.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.veldevel.ocp.backup.enums.CustomBackupNodeType;
import com.veldevel.ocp.backup.enums.CustomBackupType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A custom backup range: the zones, IDCs or regions whose servers write the data or log backup.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomBackupRangeInfo {

    private CustomBackupType backupType;

    private CustomBackupNodeType nodeType;

    private List<String> nodeList;
}
