/*
 * Holds one medication reminder both as a local Realm record and as an item in the DynamoDB
 * "Reminders" table. DynamoDB mapping comes from annotations on the getters, while the setters
 * carry none. The static copy method builds a new reminder from an existing one. Dates are held as
 * Double millisecond counts.
 */
package com.amazonaws.models.nosql;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIgnore;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Calendar;
import java.util.UUID;

/**
 * Items are keyed by userId as the hash key and reminderId as the range key, so all reminders of
 * one user share a partition.
 */
@DynamoDBTable(tableName = "Reminders")

public class ReminderDO extends RealmObject {

    private Double _actualState;
    private Double _date;
    private Double deletedDate;
    private Double _dosage;
    private String _drugId;
    private String _drugName;
    private Boolean _fullScreen;
    private Double _lastBottleChangeDate;
    /**
     * The Realm primary key is the same value as the DynamoDB range key, so a reminderId must be
     * unique across every user stored locally, not just within one user.
     */
    @PrimaryKey
    private String _reminderId;
    /**
     * Primitive booleans start out false when unset, whereas the Boolean fields such as
     * _fullScreen and silent can be null.
     */
    private boolean _removed;
    private boolean _sound;
    private String _userId;
    private boolean _vibration;
    private Boolean silent;
    private String timezone;
    /**
     * Its getter is marked DynamoDBIgnore, so this flag is kept only in Realm and never written to
     * the table.
     */
    private boolean toSend;

    /**
     * For Realm.
     */
    public ReminderDO() {
    }

    /**
     * Every one of the sixteen fields is set. Content fields come from old, while identity and
     * status fields get fresh values, so the result is a new reminder rather than an alias of old.
     */
    public static ReminderDO copy(ReminderDO old) {
        ReminderDO r = new ReminderDO();
        r.setActualState(old.getActualState());
        // A new UUID is required because reusing old's id would clash with the Realm primary key
        // of the original record.
        r.setReminderId(UUID.randomUUID().toString());
        // The creation time comes from the device clock in milliseconds, for example 1700000000000
        // stored as 1.7E12.
        r.setDate((double) Calendar.getInstance().getTimeInMillis());
        r.setDosage(old.getDosage());
        r.setFullScreen(old.isFullScreen());
        r.setDrugId(old.getDrugId());
        // A fresh copy gets -1 rather than null here, together with removed set to false.
        r.setDeletedDate(-1D);
        r.setDrugName(old.getDrugName());
        r.setLastBottleChangeDate(old.getLastBottleChangeDate());
        r.setSound(old.isSound());
        r.setVibration(old.isVibration());
        r.setRemoved(false);
        r.setTimezone(old.getTimezone());
        // The copy is flagged so the local-only toSend state marks it as pending.
        r.setToSend(true);
        r.setUserId(old.getUserId());
        r.setSilent(old.isSilent());
        return r;
    }

    @DynamoDBAttribute(attributeName = "actualState")
    public Double getActualState() {
        return _actualState;
    }

    @DynamoDBAttribute(attributeName = "date")
    public Double getDate() {
        return _date;
    }

    @DynamoDBAttribute(attributeName = "deletedDate")
    public Double getDeletedDate() {
        return deletedDate;
    }

    @DynamoDBAttribute(attributeName = "dosage")
    public Double getDosage() {
        return _dosage;
    }

    @DynamoDBAttribute(attributeName = "drugId")
    public String getDrugId() {
        return _drugId;
    }

    @DynamoDBAttribute(attributeName = "drugName")
    public String getDrugName() {
        return _drugName;
    }

    @DynamoDBAttribute(attributeName = "lastBottleChangeDate")
    public Double getLastBottleChangeDate() {
        return _lastBottleChangeDate;
    }

    @DynamoDBRangeKey(attributeName = "reminderId")
    @DynamoDBAttribute(attributeName = "reminderId")
    public String getReminderId() {
        return _reminderId;
    }

    @DynamoDBAttribute(attributeName = "removed")
    public boolean getRemoved() {
        return _removed;
    }

    /**
     * The stored attribute name is "timeZone" with a capital Z, unlike the getter, so renaming
     * either side changes which column is read.
     */
    @DynamoDBAttribute(attributeName = "timeZone")
    public String getTimezone() {
        return timezone;
    }

    @DynamoDBHashKey(attributeName = "userId")
    public String getUserId() {
        return _userId;
    }

    @DynamoDBAttribute(attributeName = "fullscreen")
    public Boolean isFullScreen() {
        return _fullScreen;
    }

    // A reminder counts as old when its drug id is missing or not numeric.
    @DynamoDBIgnore
    public boolean isOldReminder(){
        // For example, "42" parses and gives false. "abc", null, or "3000000000", which overflows
        // int, all throw and give true.
        try{
            Integer.parseInt(this.getDrugId());
            return false;
        } catch (NumberFormatException | NullPointerException e) {
            return true;
        }
    }

    @DynamoDBAttribute(attributeName = "silent")
    public Boolean isSilent() {
        return silent;
    }

    @DynamoDBAttribute(attributeName = "sound")
    public boolean isSound() {
        return _sound;
    }

    /**
     * This keeps toSend out of the DynamoDB item, and the mapper needs no setter mapping for it.
     */
    @DynamoDBIgnore
    public boolean isToSend() {
        return toSend;
    }

    @DynamoDBAttribute(attributeName = "vibration")
    public boolean isVibration() {
        return _vibration;
    }

    public void setActualState(final Double _actualState) {
        this._actualState = _actualState;
    }

    public void setDate(final Double _date) {
        this._date = _date;
    }

    public void setDeletedDate(final Double deletedDate) {
        this.deletedDate = deletedDate;
    }

    public void setDosage(final Double _dosage) {
        this._dosage = _dosage;
    }

    public void setDrugId(final String _drugId) {
        this._drugId = _drugId;
    }

    public void setDrugName(final String _drugName) {
        this._drugName = _drugName;
    }

    public void setFullScreen(final Boolean _fullScreen) {
        this._fullScreen = _fullScreen;
    }

    public void setLastBottleChangeDate(final Double _lastBottleChangeDate) {
        this._lastBottleChangeDate = _lastBottleChangeDate;
    }

    public void setReminderId(final String _reminderId) {
        this._reminderId = _reminderId;
    }

    public void setRemoved(final boolean _removed) {
        this._removed = _removed;
    }

    public void setSilent(final Boolean silent) {
        this.silent = silent;
    }

    public void setSound(final boolean _sound) {
        this._sound = _sound;
    }

    public void setTimezone(final String timezone) {
        this.timezone = timezone;
    }

    public void setToSend(final boolean isToSend) {
        toSend = isToSend;
    }

    public void setUserId(final String _userId) {
        this._userId = _userId;
    }

    public void setVibration(final boolean _vibration) {
        this._vibration = _vibration;
    }

}
