// Stand-in for the AWS DynamoDB mapper annotation that marks the hash key of a global secondary index.
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DynamoDBIndexHashKey {
    String attributeName();

    String globalSecondaryIndexName();
}
