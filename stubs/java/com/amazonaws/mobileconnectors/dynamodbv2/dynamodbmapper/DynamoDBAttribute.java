// Stand-in for the AWS SDK for Android's DynamoDB mapper annotation DynamoDBAttribute (not served by
// Maven Central): the attribute name a getter's property is stored under.
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DynamoDBAttribute {
    String attributeName() default "";
}
