// Stand-in for the AWS SDK for Android's DynamoDBQueryExpression (not served by Maven Central):
// the hash key (read from an object of the model class), conditions on the range key of the table
// or of a local secondary index, and filters on other attributes.
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import com.amazonaws.services.dynamodbv2.model.Condition;

import java.util.HashMap;
import java.util.Map;

/**
 * Has no scan direction, limit or consistent-read settings, unlike the SDK's expression.
 */
public class DynamoDBQueryExpression<T> {

    private T hashKeyValues;
    private String indexName;
    private final Map<String, Condition> rangeKeyConditions = new HashMap<String, Condition>();
    private final Map<String, Condition> queryFilter = new HashMap<String, Condition>();

    public DynamoDBQueryExpression<T> withHashKeyValues(T hashKeyValues) {
        this.hashKeyValues = hashKeyValues;
        return this;
    }

    public DynamoDBQueryExpression<T> withIndexName(String indexName) {
        this.indexName = indexName;
        return this;
    }

    public DynamoDBQueryExpression<T> withRangeKeyCondition(String attributeName, Condition condition) {
        rangeKeyConditions.put(attributeName, condition);
        return this;
    }

    public DynamoDBQueryExpression<T> withQueryFilterEntry(String attributeName, Condition condition) {
        queryFilter.put(attributeName, condition);
        return this;
    }

    public T getHashKeyValues() {
        return hashKeyValues;
    }

    public String getIndexName() {
        return indexName;
    }

    /**
     * An empty map when no condition was added; the SDK's getter gives null then.
     */
    public Map<String, Condition> getRangeKeyConditions() {
        return rangeKeyConditions;
    }

    public Map<String, Condition> getQueryFilter() {
        return queryFilter;
    }
}
