// Stand-in for the AWS DynamoDB mapper's result list; the in-memory mapper hands over all items at once.
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import java.util.AbstractList;
import java.util.List;

public class PaginatedList<T> extends AbstractList<T> {
    private final List<T> items;

    PaginatedList(List<T> items) {
        this.items = items;
    }

    @Override
    public T get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
