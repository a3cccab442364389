// Stand-in for the AWS SDK for Android's DynamoDB AttributeValue (not served by Maven Central):
// a string (S) or a number written as text (N).
package com.amazonaws.services.dynamodbv2.model;

/**
 * Holds only S and N, unlike the SDK's.
 */
public class AttributeValue {

    private String s;
    private String n;

    public AttributeValue withS(String s) {
        this.s = s;
        return this;
    }

    public AttributeValue withN(String n) {
        this.n = n;
        return this;
    }

    public String getS() {
        return s;
    }

    public String getN() {
        return n;
    }
}
