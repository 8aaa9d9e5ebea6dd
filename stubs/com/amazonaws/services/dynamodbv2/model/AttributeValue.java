// Stand-in for the AWS DynamoDB attribute value; only the number form is used.
package com.amazonaws.services.dynamodbv2.model;

public class AttributeValue {
    private String n;

    public AttributeValue withN(String n) {
        this.n = n;
        return this;
    }

    public String getN() {
        return n;
    }
}
