/*
 * Bundles three RestoreHistoryEntity records; Lombok's all-args constructor takes them in field
 * order: restoreInfo, then base data, then incremental data.
 */
package com.veldevel.ocp.backup.internal.obsdk.model;

import com.veldevel.ocp.backup.internal.agent.metadb.RestoreHistoryEntity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class RestoreHistoryWrapperTask {

    private RestoreHistoryEntity restoreInfo;
    private RestoreHistoryEntity restoreBaseDataInfo;
    private RestoreHistoryEntity restoreIncDataInfo;

}
