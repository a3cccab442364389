/*
 * Immutable IQueryCondition: the constructor fixes the three values and the getters return them
 * unchanged; nothing checks the comparator or the value's type.
 */
package com.ralvavan.utils.dao;

public class QueryCondition implements IQueryCondition {

    private final String _attributeName;
    private final String _comparator;
    private final Object _value;

    public QueryCondition(String attributeName, String comparator, Object value) {
        _attributeName = attributeName;
        _comparator = comparator;
        _value = value;
    }

    @Override
    public String getAttributeName() {
        return _attributeName;
    }

    @Override
    public String getComparator() {
        return _comparator;
    }

    @Override
    public Object getValue() {
        return _value;
    }
}
