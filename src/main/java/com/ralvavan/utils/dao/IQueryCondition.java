/*
 * Read-only view of one criterion: attribute name, comparator string and value.
 */
package com.ralvavan.utils.dao;

/**
 * One condition of an ObjectCriteria: an attribute, a comparator ("EQ", "GT"...) and a value.
 */
public interface IQueryCondition {

    String getAttributeName();

    String getComparator();

    Object getValue();
}
