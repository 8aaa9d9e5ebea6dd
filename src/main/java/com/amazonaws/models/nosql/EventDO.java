package com.amazonaws.models.nosql;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.r1_2;

/**
 * Items are keyed by userId (hash) and eventId (range).
 */
@DynamoDBTable(tableName = "Events")
public class EventDO extends RealmObject implements r1_2 {
    /**
     * All fields are boxed types that start as null, because the constructor sets no defaults.
     */
    private String eventId;
    private String userId;
    private String title;
    private Double date;
    private String json;
    private Double type;
    private Boolean removed;
    private Boolean toSend;

    /**
     * The Realm proxy context must be injected before the object is used through the accessors.
     */
    public EventDO() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @DynamoDBAttribute(attributeName = "date")
    public Double getDate() {
        // Reads go through realmGet$ so a Realm proxy can supply managed values.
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

    @DynamoDBAttribute(attributeName = "removed")
    public Boolean isRemoved() {
        return realmGet$removed();
    }

    /**
     * Has no DynamoDB attribute annotation, unlike the other getters.
     */
    public boolean isToSend() {
        return realmGet$toSend();
    }

    @Override
    public Double realmGet$date() {
        return date;
    }

    @Override
    public String realmGet$eventId() {
        return eventId;
    }

    @Override
    public String realmGet$json() {
        return json;
    }

    @Override
    public Boolean realmGet$removed() {
        return removed;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public Boolean realmGet$toSend() {
        return toSend;
    }

    @Override
    public Double realmGet$type() {
        return type;
    }

    @Override
    public String realmGet$userId() {
        return userId;
    }

    @Override
    public void realmSet$date(Double d) {
        date = d;
    }

    @Override
    public void realmSet$eventId(String str) {
        eventId = str;
    }

    @Override
    public void realmSet$json(String str) {
        json = str;
    }

    @Override
    public void realmSet$removed(Boolean bool) {
        removed = bool;
    }

    @Override
    public void realmSet$title(String str) {
        title = str;
    }

    @Override
    public void realmSet$toSend(Boolean bool) {
        toSend = bool;
    }

    @Override
    public void realmSet$type(Double d) {
        type = d;
    }

    @Override
    public void realmSet$userId(String str) {
        userId = str;
    }

    /**
     * The setters go through realmSet$ so a Realm proxy can persist the change.
     */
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
     * Takes a primitive and boxes it, so this setter never stores null. setRemoved, by contrast,
     * accepts null.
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
