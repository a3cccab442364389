// Stand-in for the AWS SDK for Android's DynamoDBScanExpression (not served by Maven Central): a
// scan of the whole table.
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

/**
 * Holds no filters; the SDK's class takes scan filters and a limit.
 */
public class DynamoDBScanExpression {
}
