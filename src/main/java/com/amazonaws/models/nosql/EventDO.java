/*
 * Holds one event that is both a Realm object, keyed locally by eventId, and an item of the
 * DynamoDB table Events, keyed there by userId as hash key and eventId as range key. Every field
 * is a boxed or reference type, so any of them, including date, type, removed and toSend, can be
 * null. Public getters and setters route through realmGet$ and realmSet$ accessors, and only those
 * accessors touch the fields. Unlike the other getters, isToSend has no DynamoDB annotation, and
 * the constructor sets no defaults.
 */
package com.amazonaws.models.nosql;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

@DynamoDBTable(tableName = "Events")
public class EventDO extends RealmObject {
    @PrimaryKey
    private String eventId;
    private String userId;
    private String title;
    private Double date;
    private String json;
    private Double type;
    private Boolean removed;
    private Boolean toSend;

    /**
     * Only injects the object context for a proxy instance and sets no defaults, so toSend starts
     * null and isToSend reads it as false.
     */
    public EventDO() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @DynamoDBAttribute(attributeName = "date")
    public Double getDate() {
        return realmGet$date();
    }

    @DynamoDBAttribute(attributeName = "eventId")
    @DynamoDBRangeKey(attributeName = "eventId")
    public String getEventId() {
        return realmGet$eventId();
    }

    @DynamoDBAttribute(attributeName = "json")
    public String getJson() {
        return realmGet$json();
    }

    @DynamoDBAttribute(attributeName = "title")
    public String getTitle() {
        return realmGet$title();
    }

    @DynamoDBAttribute(attributeName = "type")
    public Double getType() {
        return realmGet$type();
    }

    @DynamoDBAttribute(attributeName = "userId")
    @DynamoDBHashKey(attributeName = "userId")
    public String getUserId() {
        return realmGet$userId();
    }

    /**
     * Returns the boxed value as stored, so callers get null when removed was never set.
     */
    @DynamoDBAttribute(attributeName = "removed")
    public Boolean isRemoved() {
        return realmGet$removed();
    }

    /**
     * Boolean.TRUE.equals turns both null and false into false, so this never throws on an unset
     * field.
     */
    public boolean isToSend() {
        return Boolean.TRUE.equals(realmGet$toSend());
    }

    /**
     * Raw accessors that the public getters and setters delegate to; they store and return the
     * boxed values unchanged.
     */
    public Double realmGet$date() {
        return date;
    }

    public String realmGet$eventId() {
        return eventId;
    }

    public String realmGet$json() {
        return json;
    }

    public Boolean realmGet$removed() {
        return removed;
    }

    public String realmGet$title() {
        return title;
    }

    public Boolean realmGet$toSend() {
        return toSend;
    }

    public Double realmGet$type() {
        return type;
    }

    public String realmGet$userId() {
        return userId;
    }

    public void realmSet$date(Double value) {
        date = value;
    }

    public void realmSet$eventId(String value) {
        eventId = value;
    }

    public void realmSet$json(String value) {
        json = value;
    }

    public void realmSet$removed(Boolean value) {
        removed = value;
    }

    public void realmSet$title(String value) {
        title = value;
    }

    public void realmSet$toSend(Boolean value) {
        toSend = value;
    }

    public void realmSet$type(Double value) {
        type = value;
    }

    public void realmSet$userId(String value) {
        userId = value;
    }

    public void setDate(Double date) {
        realmSet$date(date);
    }

    public void setEventId(String eventId) {
        realmSet$eventId(eventId);
    }

    public void setJson(String json) {
        realmSet$json(json);
    }

    public void setRemoved(Boolean removed) {
        realmSet$removed(removed);
    }

    public void setTitle(String title) {
        realmSet$title(title);
    }

    /**
     * Takes a primitive and boxes it, so this setter can never store null; only realmSet$toSend
     * can.
     */
    public void setToSend(boolean toSend) {
        realmSet$toSend(Boolean.valueOf(toSend));
    }

    public void setType(Double type) {
        realmSet$type(type);
    }

    public void setUserId(String userId) {
        realmSet$userId(userId);
    }

}
