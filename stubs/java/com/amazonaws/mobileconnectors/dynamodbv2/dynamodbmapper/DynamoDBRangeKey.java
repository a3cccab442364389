// Stand-in for the AWS SDK for Android's DynamoDB mapper annotation DynamoDBRangeKey (not served by
// Maven Central): the getter is the table's range key.
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DynamoDBRangeKey {
    String attributeName() default "";
}
