// Stand-in for the AWS DynamoDB mapper's query result list.
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import java.util.List;

public class PaginatedQueryList<T> extends PaginatedList<T> {

    PaginatedQueryList(List<T> items) {
        super(items);
    }
}
