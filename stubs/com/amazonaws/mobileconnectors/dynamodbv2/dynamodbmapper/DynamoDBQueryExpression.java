// Stand-in for the AWS DynamoDB mapper's query description: hash key object, filter and its placeholders.
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.util.Map;

/**
 * Its getters are package-private, so code outside this package cannot read a built expression
 * back, unlike the real class, whose getters are public.
 */
public class DynamoDBQueryExpression<T> {
    private T hashKeyValues;
    private String filterExpression;
    private Map<String, AttributeValue> expressionAttributeValues;
    private Map<String, String> expressionAttributeNames;

    public DynamoDBQueryExpression<T> withHashKeyValues(T hashKeyValues) {
        this.hashKeyValues = hashKeyValues;
        return this;
    }

    public DynamoDBQueryExpression<T> withConsistentRead(boolean consistentRead) {
        // The in-memory tables always read consistently.
        return this;
    }

    public DynamoDBQueryExpression<T> withFilterExpression(String filterExpression) {
        this.filterExpression = filterExpression;
        return this;
    }

    public DynamoDBQueryExpression<T> withExpressionAttributeValues(Map<String, AttributeValue> values) {
        this.expressionAttributeValues = values;
        return this;
    }

    public DynamoDBQueryExpression<T> withExpressionAttributeNames(Map<String, String> names) {
        this.expressionAttributeNames = names;
        return this;
    }

    T getHashKeyValues() {
        return hashKeyValues;
    }

    String getFilterExpression() {
        return filterExpression;
    }

    Map<String, AttributeValue> getExpressionAttributeValues() {
        return expressionAttributeValues;
    }

    Map<String, String> getExpressionAttributeNames() {
        return expressionAttributeNames;
    }
}
