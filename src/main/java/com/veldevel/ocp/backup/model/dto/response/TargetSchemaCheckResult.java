package com.veldevel.ocp.backup.model.dto.response;

import com.veldevel.ocp.backup.model.TableRestoreObject;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Result of checking the target schema of a database or table restore: whether it passed, and the
 * databases or tables that already exist when it did not.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TargetSchemaCheckResult {

    private Boolean result;

    private List<TableRestoreObject> checkFailedList;

    public static TargetSchemaCheckResult success() {
        return TargetSchemaCheckResult.builder().result(true).checkFailedList(Collections.emptyList()).build();
    }

    /**
     * The conflicting targets joined with commas: "db" for a database, "db.table" for a table, e.g.
     * "db1.t1,db1.t2".
     */
    public String targetString() {
        if (checkFailedList == null) {
            return "";
        }
        return checkFailedList.stream()
            .map(target -> target.getTargetTable() == null ? target.getTargetDatabase()
                : target.getTargetDatabase() + "." + target.getTargetTable())
            .collect(Collectors.joining(","));
    }
}
