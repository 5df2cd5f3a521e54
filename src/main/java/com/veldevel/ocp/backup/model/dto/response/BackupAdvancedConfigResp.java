package com.veldevel.ocp.backup.model.dto.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.veldevel.ocp.backup.internal.helper.config.AdvancedConfigValue;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An advanced backup destination setting offered for a cluster version and storage type, with its
 * localized description and the values it takes.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class BackupAdvancedConfigResp {

    private String name;

    private String description;

    private List<AdvancedConfigValue> values;
}
