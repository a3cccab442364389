/*
 * Mutable holder of query conditions in insertion order, plus the SQL clause and parameters read
 * by SQL repositories.
 */
package com.ralvavan.utils.dao;

import java.util.ArrayList;
import java.util.List;

/**
 * What a repository's find selects: conditions for the repositories that build their own query,
 * or a SQL WHERE clause with its parameters for the SQL ones.
 */
public class ObjectCriteria {

    private final List<IQueryCondition> _conditions = new ArrayList<IQueryCondition>();

    public void add(IQueryCondition condition) {
        _conditions.add(condition);
    }

    public List<IQueryCondition> getConditions() {
        // The list itself is returned, not a copy, so changes through it alter these criteria.
        return _conditions;
    }

    /**
     * @return the WHERE clause with "?" for its parameters, or null for all rows
     */
    public String getStringConditions() {
        return null;
    }

    public String[] getParams() {
        return null;
    }
}
