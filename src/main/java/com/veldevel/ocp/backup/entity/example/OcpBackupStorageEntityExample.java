package com.veldevel.ocp.backup.entity.example;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 * Query object for table backup_storage, in the MyBatis Generator "Example" style: each Criteria is
 * a group of conditions joined by AND, and the groups are joined by OR. The mapper XML turns it
 * into the WHERE clause; orderByClause, when set, is the ORDER BY clause as written.
 */
public class OcpBackupStorageEntityExample {

    protected String orderByClause;

    protected List<Criteria> oredCriteria = new ArrayList<>();

    public String getOrderByClause() {
        return orderByClause;
    }

    /**
     * Columns and directions to sort by, e.g. "start_time DESC". It is placed into the SQL as
     * written, so it must come from code, never from user input.
     */
    public void setOrderByClause(String orderByClause) {
        this.orderByClause = orderByClause;
    }

    public List<Criteria> getOredCriteria() {
        return oredCriteria;
    }

    /**
     * Starts a new group of conditions, OR-ed with the groups before it.
     */
    public Criteria or() {
        Criteria criteria = new Criteria();
        oredCriteria.add(criteria);
        return criteria;
    }

    /**
     * The first group of conditions. Only the first call adds its group to the example; later
     * calls return a group that is not used, so call {@link #or()} for further groups.
     */
    public Criteria createCriteria() {
        Criteria criteria = new Criteria();
        if (oredCriteria.isEmpty()) {
            oredCriteria.add(criteria);
        }
        return criteria;
    }

    /**
     * The conditions of one group, with one method per condition the callers use.
     */
    protected abstract static class GeneratedCriteria {

        protected List<Criterion> criteria = new ArrayList<>();

        public boolean isValid() {
            return !criteria.isEmpty();
        }

        public List<Criterion> getCriteria() {
            return criteria;
        }

        protected void addCriterion(String condition) {
            criteria.add(new Criterion(condition));
        }

        protected void addCriterion(String condition, Object value, String property) {
            Validate.notNull(value, "Value for " + property + " cannot be null");
            criteria.add(new Criterion(condition, value));
        }

        public Criteria andConfigNameEqualTo(String value) {
            addCriterion("config_name =", value, "configName");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {

        protected Criteria() {
        }
    }

    /**
     * One condition: a column with its operator, and no value, one value or a list of values.
     */
    public static class Criterion {

        private final String condition;

        private final Object value;

        private final boolean noValue;

        private final boolean singleValue;

        private final boolean listValue;

        protected Criterion(String condition) {
            this.condition = condition;
            this.value = null;
            this.noValue = true;
            this.singleValue = false;
            this.listValue = false;
        }

        protected Criterion(String condition, Object value) {
            this.condition = condition;
            this.value = value;
            this.noValue = false;
            this.listValue = value instanceof List;
            this.singleValue = !this.listValue;
        }

        public String getCondition() {
            return condition;
        }

        public Object getValue() {
            return value;
        }

        public boolean isNoValue() {
            return noValue;
        }

        public boolean isSingleValue() {
            return singleValue;
        }

        public boolean isListValue() {
            return listValue;
        }
    }
}
