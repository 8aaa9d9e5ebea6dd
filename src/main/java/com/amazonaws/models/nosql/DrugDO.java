/*
 * Carries one drug entry of the DynamoDB table Drugs as a plain mutable bean whose fields are read
 * and written directly, with no Realm storage or JSON annotations. The mapper finds the attributes
 * through the annotated getters and fills them through the matching setters.
 */
package com.amazonaws.models.nosql;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

/**
 * userId is the hash key and drugId the range key, so the mapper identifies an item by both and a
 * user keeps one item per drug.
 */
@DynamoDBTable(tableName = "Drugs")
public class DrugDO {
    private String _drugId;
    private String _name;
    private boolean _removed;
    private String _userId;

    @DynamoDBAttribute(attributeName = "drugId")
    @DynamoDBRangeKey(attributeName = "drugId")
    public String getDrugId() {
        return _drugId;
    }

    @DynamoDBAttribute(attributeName = "name")
    public String getName() {
        return _name;
    }

    /**
     * A primitive boolean, so an item built without calling setRemoved is stored with removed
     * false. The getter uses a get prefix rather than is.
     */
    @DynamoDBAttribute(attributeName = "removed")
    public boolean getRemoved() {
        return _removed;
    }

    @DynamoDBAttribute(attributeName = "userId")
    @DynamoDBHashKey(attributeName = "userId")
    public String getUserId() {
        return _userId;
    }

    public void setDrugId(final String _drugId) {
        this._drugId = _drugId;
    }

    public void setName(final String _name) {
        this._name = _name;
    }

    public void setRemoved(final boolean _removed) {
        this._removed = _removed;
    }

    public void setUserId(final String _userId) {
        this._userId = _userId;
    }

}
