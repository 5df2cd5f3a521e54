package com.veldevel.backup.core.obsdk.utils;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One condition of a WHERE clause: a column, the operator and the values compared with it. A
 * List value type compares with all the values (as with "in"); any other type with the first
 * value. An empty column and operator make the first value a ready-made clause, taken as is.
 */
@Getter
@AllArgsConstructor
public class ValueInfo {

    private String columnName;

    private Class<?> valueType;

    private List<?> values;

    private String operator;
}
