package com.veldevel.ocp.backup.entity.example;

import java.util.ArrayList;
import java.util.List;

/**
 * A query object in the MyBatis Generator "Example" style: each Criteria is a group of conditions joined
 * by AND, and the groups are joined by OR. The mapper XML turns it into the WHERE clause; orderByClause,
 * when set, is the ORDER BY clause as written.
 */
public abstract class BaseExample<C extends BaseCriteria> {

    protected String orderByClause;

    protected List<C> oredCriteria = new ArrayList<>();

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

    public List<C> getOredCriteria() {
        return oredCriteria;
    }

    /**
     * Starts a new group of conditions, OR-ed with the groups before it.
     */
    public C or() {
        C criteria = newCriteria();
        oredCriteria.add(criteria);
        return criteria;
    }

    /**
     * The first group of conditions. Only the first call adds its group to the example; later
     * calls return a group that is not used, so call {@link #or()} for further groups.
     */
    public C createCriteria() {
        C criteria = newCriteria();
        if (oredCriteria.isEmpty()) {
            oredCriteria.add(criteria);
        }
        return criteria;
    }

    /**
     * A new, empty group of this example's Criteria type.
     */
    protected abstract C newCriteria();
}
