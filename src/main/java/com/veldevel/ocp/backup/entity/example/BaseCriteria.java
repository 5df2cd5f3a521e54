package com.veldevel.ocp.backup.entity.example;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 * The conditions of one group of an Example, joined by AND; each Example's Criteria adds one method per
 * condition its callers use.
 */
public abstract class BaseCriteria {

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
}
