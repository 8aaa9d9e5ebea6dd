/*
 * Holds one connection event that is both a Realm object, keyed locally by eventId, and an item of
 * the DynamoDB table ConnectionEvents, keyed there by date as hash key and eventId as range key.
 * The Gson annotations give JSON names that differ from the DynamoDB names for the start time, the
 * end time and the state. Every public getter and setter goes through a realmGet$ or realmSet$
 * accessor, and only those accessors touch the fields. setNewConnectionState fills state, start
 * time and date from one clock reading, and leaves eventId, endDate, userId and toSend to the
 * caller.
 */
package com.amazonaws.models.nosql;

import android.annotation.SuppressLint;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIgnore;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

import java.util.TimeZone;

import java.text.SimpleDateFormat;
import java.util.Date;

@DynamoDBTable(tableName = "ConnectionEvents")

public class ConnectionEventDO extends RealmObject {
    /**
     * Shared by every instance. The pattern gives a two-digit day, a two-digit month and a
     * four-digit year joined by hyphens. setNewConnectionState sets its time zone to UTC on each
     * call, and that zone stays in effect for any later use of this formatter.
     */
    @SuppressLint("SimpleDateFormat")
    static public SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy");
    @PrimaryKey
    private String eventId;

    @Expose
    @SerializedName("date")
    private String date;

    @Expose
    @SerializedName("dateStart")
    private long startDate;

    @Expose
    @SerializedName("dateEnd")
    private long endDate;

    @Expose
    @SerializedName("ios")
    private int ios;

    @Expose
    @SerializedName("toSend")
    private boolean toSend;

    @Expose
    @SerializedName("problemType")
    private int problemType;

    @Expose
    @SerializedName("connectionState")
    private int state;

    @Expose
    @SerializedName("mac")
    private String mac;

    @Expose
    @SerializedName("userId")
    private String userId;

    /**
     * Sets the defaults for a new event: it is marked to send, problemType is -1 rather than the
     * zero Java would give, and ios is 0.
     */
    public ConnectionEventDO() {
        // Runs before the defaults below, so a proxy instance gets its object context before the
        // realmSet$ calls reach it.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$toSend(true);
        realmSet$problemType(-1);
        realmSet$ios(0);
    }

    /**
     * date is both a plain attribute and the hash key, so items that share a day string are told
     * apart only by the eventId range key.
     */
    @DynamoDBAttribute(attributeName = "date")
    @DynamoDBHashKey(attributeName = "date")
    public String getDate() {
        return realmGet$date();

    }

    /**
     * Stored in DynamoDB as endDate but serialized to JSON as dateEnd. setNewConnectionState never
     * sets it, so it holds whatever the caller last set.
     */
    @DynamoDBAttribute(attributeName = "endDate")
    public long getEndDate() {
        return realmGet$endDate();

    }

    @DynamoDBAttribute(attributeName = "eventId")
    @DynamoDBRangeKey(attributeName = "eventId")
    public String getEventId() {
        return realmGet$eventId();

    }

    @DynamoDBAttribute(attributeName = "ios")
    public int getIos() {
        return realmGet$ios();

    }

    @DynamoDBAttribute(attributeName = "mac")
    public String getMac() {
        return realmGet$mac();

    }

    @DynamoDBAttribute(attributeName = "problemType")
    public int getProblemType() {
        return realmGet$problemType();
    }

    @DynamoDBAttribute(attributeName = "startDate")
    public long getStartDate() {
        return realmGet$startDate();

    }

    /**
     * The DynamoDB name is state, while the JSON name is connectionState.
     */
    @DynamoDBAttribute(attributeName = "state")
    public int getState() {
        return realmGet$state();

    }

    @DynamoDBAttribute(attributeName = "userId")
    public String getUserId() {
        return realmGet$userId();

    }

    @DynamoDBAttribute(attributeName = "toSend")
    public boolean isToSend() {
        return realmGet$toSend();

    }

    /**
     * Raw accessors for each field, which all the public getters and setters delegate to. A
     * subclass that overrides them therefore changes where every read and write lands.
     */
    public String realmGet$date() {
        return date;
    }

    public long realmGet$endDate() {
        return endDate;
    }

    public String realmGet$eventId() {
        return eventId;
    }

    public int realmGet$ios() {
        return ios;
    }

    public String realmGet$mac() {
        return mac;
    }

    public int realmGet$problemType() {
        return problemType;
    }

    public long realmGet$startDate() {
        return startDate;
    }

    public int realmGet$state() {
        return state;
    }

    public boolean realmGet$toSend() {
        return toSend;
    }

    public String realmGet$userId() {
        return userId;
    }

    public void realmSet$date(String value) {
        date = value;
    }

    public void realmSet$endDate(long value) {
        endDate = value;
    }

    public void realmSet$eventId(String value) {
        eventId = value;
    }

    public void realmSet$ios(int value) {
        ios = value;
    }

    public void realmSet$mac(String value) {
        mac = value;
    }

    public void realmSet$problemType(int value) {
        problemType = value;
    }

    public void realmSet$startDate(long value) {
        startDate = value;
    }

    public void realmSet$state(int value) {
        state = value;
    }

    public void realmSet$toSend(boolean value) {
        toSend = value;
    }

    public void realmSet$userId(String value) {
        userId = value;
    }

    public void setDate(String date) {
        this.realmSet$date(date);

    }

    public void setEndDate(long endDate) {
        this.realmSet$endDate(endDate);

    }

    public void setEventId(String eventId) {
        this.realmSet$eventId(eventId);

    }

    public void setIos(int ios) {
        this.realmSet$ios(ios);

    }

    public void setMac(String mac) {
        this.realmSet$mac(mac);

    }

    /**
     * Marked DynamoDBIgnore so the mapper does not treat it as a property. It resets ios to 0 and
     * takes a single Date, so startDate (epoch milliseconds) and the date string describe the same
     * instant.
     */
    @DynamoDBIgnore
    public void setNewConnectionState(int state) {
        this.setState(state);
        this.setIos(0);
        Date date = new Date();
        // The zone is set before formatting so that date holds the UTC calendar day of startDate,
        // whatever the device zone is; startDate itself does not depend on a zone.
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.setStartDate(date.getTime());
        this.setDate(dateFormatter.format(date));
    }

    public void setProblemType(int problemType) {
        this.realmSet$problemType(problemType);
    }

    public void setStartDate(long startDate) {
        this.realmSet$startDate(startDate);

    }

    public void setState(int state) {
        this.realmSet$state(state);

    }

    public void setToSend(boolean toSend) {
        this.realmSet$toSend(toSend);

    }


    public void setUserId(String userId) {
        realmSet$userId(userId);
    }

}
