// Stand-in for the AWS SDK for Android's DynamoDB Condition (not served by Maven Central): a
// comparison operator ("EQ", "NE", "LT", "LE", "GT", "GE") and the value(s) compared with.
package com.amazonaws.services.dynamodbv2.model;

import java.util.Arrays;
import java.util.List;

public class Condition {

    private String comparisonOperator;
    private List<AttributeValue> attributeValueList;

    public Condition withComparisonOperator(String comparisonOperator) {
        this.comparisonOperator = comparisonOperator;
        return this;
    }

    /**
     * Replaces any earlier values; the SDK's varargs form appends to them.
     */
    public Condition withAttributeValueList(AttributeValue... attributeValueList) {
        this.attributeValueList = Arrays.asList(attributeValueList);
        return this;
    }

    public String getComparisonOperator() {
        return comparisonOperator;
    }

    public List<AttributeValue> getAttributeValueList() {
        return attributeValueList;
    }
}
