/*
 * Lists the restore task types, each holding a string equal to its constant name.
 */
package com.veldevel.ocp.backup.internal.enums;

import java.util.ArrayList;
import java.util.List;

public enum RestoreTaskType {

    OCEANBASE_RESTORE("OCEANBASE_RESTORE"),

    BASE_DATA_RESTORE("BASE_DATA_RESTORE"),

    INC_DATA_RESTORE("INC_DATA_RESTORE");

    private String val;

    RestoreTaskType(String value) {
        this.val = value;
    }

    public String getValue(){
        return val;
    }

    /**
     * Builds a new mutable list of the stored strings, in declaration order, on every call.
     */
    public static List<String> getValues(){
        List<String> valueList = new ArrayList<>();
        for (RestoreTaskType b : RestoreTaskType.values()) {
            valueList.add(b.val);
        }
        return valueList;
    }

}
