package com.veldevel.backup.core.obsdk.utils;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Builds the text of history queries whose SQL is passed on as a string: WHERE conditions from
 * ValueInfo items, with each value written as an escaped string literal, and the whole statement
 * from a template with its ORDER BY and LIMIT parts.
 */
public class ObBackupSqlBuilder {

    private ObBackupSqlBuilder() {}

    /**
     * Joins the conditions with "and". For example ("status", List, [a, b], "in") and
     * ("job_id", String, [7], "=") give "status in ('a','b') and job_id = '7'". A condition with
     * no values is left out.
     */
    public static StringBuilder buildWhereClause(List<ValueInfo> whereClauseList) {
        StringBuilder builder = new StringBuilder();
        if (CollectionUtils.isEmpty(whereClauseList)) {
            return builder;
        }
        for (ValueInfo valueInfo : whereClauseList) {
            String clause = buildCondition(valueInfo);
            if (StringUtils.isEmpty(clause)) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(" and ");
            }
            builder.append(clause);
        }
        return builder;
    }

    private static String buildCondition(ValueInfo valueInfo) {
        if (valueInfo == null || CollectionUtils.isEmpty(valueInfo.getValues())) {
            return null;
        }
        // A ready-made clause, already written by the caller.
        if (StringUtils.isEmpty(valueInfo.getColumnName()) && StringUtils.isEmpty(valueInfo.getOperator())) {
            return String.valueOf(valueInfo.getValues().get(0));
        }
        String operand;
        if (valueInfo.getValueType() != null && List.class.isAssignableFrom(valueInfo.getValueType())) {
            operand = valueInfo.getValues().stream()
                    .map(ObBackupSqlBuilder::literal)
                    .collect(Collectors.joining(",", "(", ")"));
        } else {
            operand = literal(valueInfo.getValues().get(0));
        }
        return valueInfo.getColumnName() + " " + valueInfo.getOperator() + " " + operand;
    }

    /**
     * A quoted string literal with backslashes and quotes doubled; null gives NULL.
     */
    private static String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        return "'" + value.toString().replace("\\", "\\\\").replace("'", "''") + "'";
    }

    /**
     * The template followed by " where " and the conditions (when there are any), the ORDER BY
     * clause and the LIMIT clause, each of which may be empty.
     */
    public static String buildSql(String template, StringBuilder whereClauseBuilder, String orderByClause,
            String limitClause) {
        StringBuilder sql = new StringBuilder(template);
        if (whereClauseBuilder != null && whereClauseBuilder.length() > 0) {
            sql.append(" where ").append(whereClauseBuilder);
        }
        if (StringUtils.isNotEmpty(orderByClause)) {
            sql.append(" ").append(orderByClause);
        }
        if (StringUtils.isNotEmpty(limitClause)) {
            sql.append(limitClause);
        }
        return sql.toString();
    }
}
