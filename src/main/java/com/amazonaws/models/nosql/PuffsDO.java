/*
 * Holds one puff record that is both a Realm object stored on the device and an item the DynamoDB
 * mapper reads from and writes to a cloud table keyed by user id and puff id. Each property has a
 * private backing field, a realmGet$/realmSet$ pair that touches that field, and a public getter
 * and setter that call the pair. The DynamoDB annotations sit on the public getters, so the mapper
 * moves values along the same path that a Realm proxy can intercept. A local long id is the Realm
 * primary key, while userId and puffId identify the item remotely. getFormatedDate turns the
 * stored date number into a Date and is kept out of the cloud item.
 */
package com.amazonaws.models.nosql;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIgnore;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIndexHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

/**
 * Binds the class to a DynamoDB table by name; the mapper uses this string for every load, save
 * and query of PuffsDO, so changing it points all of them at a different table.
 */
@DynamoDBTable(tableName = "findair-mobilehub-1956675815-puffs")

public class PuffsDO extends RealmObject {
    /**
     * Realm primary key for the local copy, which Realm requires to be unique among stored PuffsDO
     * objects. As a primitive long it reads 0 until setId is called, and it is separate from the
     * puffId range key used in the cloud.
     */
    @PrimaryKey
    private long id;
    /**
     * Together with _userId this forms the composite DynamoDB key exposed through getUserId and
     * getPuffId, so two objects with the same pair address the same remote item.
     */
    private String _puffId;
    private String _userId;
    private Double dateAdded;
    /**
     * Primitive, so it reads false until set, unlike the nullable Boolean flags below. Its getter
     * carries no DynamoDB annotation.
     */
    private boolean toSend;
    /**
     * Mapped under the attribute name "timeZone", with a capital Z, by the annotation on
     * getTimezone.
     */
    private String timezone;
    private Double distanceFromAirQualityStation;

    /**
     * getFormatedDate rounds this value and passes it to new Date(long), so it is read there as
     * milliseconds since the epoch.
     */
    private Double _date;

    private Double _temp;

    private Double _longitude;

    private Double _latitude;

    private Double _altitude;

    /**
     * Exposed as getMacAddress/setMacAddress but stored under the shorter attribute name "mac".
     */
    private String _mac;

    private Double _pm25;

    private Double _pm10;

    private Double _grass;

    private Double _humidity;

    private Double _counterState;

    /**
     * The only Integer field; the other numeric readings are Double, so it maps to an integer
     * getter and setter rather than a double one.
     */
    private Integer _faTime;

    private String _reminderId;

    private Double _longTermDrugPosition;

    private String _longTermDrugId;

    /**
     * Stored under "longTermDrugsCount", which differs from the field and getter names.
     */
    private Double _longTermDrugCounts;

    private Double _ragweed;

    private Double _so2;

    private Double _no2;

    private Double _uv;

    private Double _tree;

    private Double _reminderAddDate;

    private Boolean _taken;

    private Double _o3;

    private Double _weatherIcon;

    private Double _airQuality;

    private Double _deviceCounterState;

    private Double _faUsageTime;

    private Double _drugType;

    private Double _mold;

    private Double _speed;

    private Double _windSpeed;

    private Double _windDirections;

    private Double _pressure;

    /**
     * The attribute name keeps this exact capitalisation, "WiFiOn", so the string must match the
     * table as written.
     */
    private Boolean _WiFiOn;

    private Boolean _deleted;

    private Boolean _manualAdd;

    /**
     * Like every other field, sysRemoved is read and written through its realmGet$/realmSet$ pair.
     */
    private Boolean sysRemoved;

    /**
     * When Realm builds a managed instance it is a generated RealmObjectProxy subclass, and this
     * call attaches the Realm context that its overridden accessors use. An object made with new
     * PuffsDO() is not a proxy, so the branch is skipped and the object stays a plain holder of
     * field values.
     */
    public PuffsDO() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * userId is the table's hash key and also the hash key of the userId-index global secondary
     * index, so queries by user can go through either. The setter needs no annotation because the
     * mapper pairs it with this getter by bean name.
     */
    @DynamoDBHashKey(attributeName = "userId")
    @DynamoDBIndexHashKey(attributeName = "userId", globalSecondaryIndexName = "userId-index")
    @DynamoDBAttribute(attributeName = "userId")
    public String getUserId() {
        return realmGet$_userId();
    }

    public void setUserId(final String _userId) {
        realmSet$_userId(_userId);
    }
    /**
     * puffId is the range key, so within one userId each puffId names a separate item.
     */
    @DynamoDBRangeKey(attributeName = "puffId")
    @DynamoDBAttribute(attributeName = "puffId")
    public String getPuffId() {
        return realmGet$_puffId();
    }

    public void setPuffId(final String _puffId) {
        realmSet$_puffId(_puffId);
    }
    /**
     * Stores the raw number under "date"; getFormatedDate below gives the same value as a Date.
     */
    @DynamoDBAttribute(attributeName = "date")
    public Double getDate() {
        return realmGet$_date();
    }

    public void setDate(final Double _date) {
        this.realmSet$_date(_date);
    }
    @DynamoDBAttribute(attributeName = "temp")
    public Double getTemp() {
        return realmGet$_temp();
    }

    public void setTemp(final Double _temp) {
        this.realmSet$_temp(_temp);
    }
    @DynamoDBAttribute(attributeName = "longitude")
    public Double getLongitude() {
        return realmGet$_longitude();
    }

    public void setLongitude(final Double _longitude) {
        this.realmSet$_longitude(_longitude);
    }
    @DynamoDBAttribute(attributeName = "latitude")
    public Double getLatitude() {
        return realmGet$_latitude();
    }

    public void setLatitude(final Double _latitude) {
        this.realmSet$_latitude(_latitude);
    }
    @DynamoDBAttribute(attributeName = "altitude")
    public Double getAltitude() {
        return realmGet$_altitude();
    }

    public void setAltitude(final Double _altitude) {
        this.realmSet$_altitude(_altitude);
    }
    /**
     * The Java name and the attribute name differ. It is the annotation string, not the method
     * name, that has to match the table.
     */
    @DynamoDBAttribute(attributeName = "mac")
    public String getMacAddress() {
        return realmGet$_mac();
    }

    public void setMacAddress(final String _mac) {
        this.realmSet$_mac(_mac);
    }
    @DynamoDBAttribute(attributeName = "pm25")
    public Double getPM25() {
        return realmGet$_pm25();
    }

    public void setPM25(final Double _pm25) {
        this.realmSet$_pm25(_pm25);
    }
    @DynamoDBAttribute(attributeName = "pm10")
    public Double getPM10() {
        return realmGet$_pm10();
    }

    public void setPM10(final Double _pm10) {
        this.realmSet$_pm10(_pm10);
    }
    @DynamoDBAttribute(attributeName = "grass")
    public Double getGrass() {
        return realmGet$_grass();
    }

    public void setGrass(final Double _grass) {
        this.realmSet$_grass(_grass);
    }
    @DynamoDBAttribute(attributeName = "humidity")
    public Double getHumidity() {
        return realmGet$_humidity();
    }

    public void setHumidity(final Double _humidity) {
        this.realmSet$_humidity(_humidity);
    }
    @DynamoDBIgnore
    public Date getFormatedDate (){

        // An unset date yields null rather than a Date.
        if(realmGet$_date() != null){
            // Math.round picks the nearest long, so 1500000000000.6 becomes 1500000000001
            // milliseconds after the epoch. NaN rounds to 0, which gives the epoch itself.
            long d  = Math.round(realmGet$_date());
            // A fresh Date is built on every call, so changing the returned object leaves _date
            // untouched.
            return new Date(d);
        }

        return null;
    }
    @DynamoDBAttribute(attributeName = "counterState")
    public Double getCounterState() {
        return realmGet$_counterState();
    }

    public void setCounterState(final Double _counterState) {
        this.realmSet$_counterState(_counterState);
    }
    /**
     * Returns a nullable Integer, so a caller that unboxes it to int gets a NullPointerException
     * when faTime was never set.
     */
    @DynamoDBAttribute(attributeName = "faTime")
    public Integer getFaTime() {
        return realmGet$_faTime();
    }

    public void setFaTime(final Integer _faTime) {
        this.realmSet$_faTime(_faTime);
    }
    @DynamoDBAttribute(attributeName = "reminderId")
    public String getReminderId() {
        return realmGet$_reminderId();
    }

    public void setReminderId(final String _reminderId) {
        this.realmSet$_reminderId(_reminderId);
    }
    @DynamoDBAttribute(attributeName = "longTermDrugPosition")
    public Double getLongTermDrugPosition() {
        return realmGet$_longTermDrugPosition();
    }

    public void setLongTermDrugPosition(final Double _longTermDrugPosition) {
        this.realmSet$_longTermDrugPosition(_longTermDrugPosition);
    }
    @DynamoDBAttribute(attributeName = "longTermDrugId")
    public String getLongTermDrugId() {
        return realmGet$_longTermDrugId();
    }

    public void setLongTermDrugId(final String _longTermDrugId) {
        this.realmSet$_longTermDrugId(_longTermDrugId);
    }
    /**
     * Note the attribute name "longTermDrugsCount"; renaming this getter does not change what is
     * read from or written to the table.
     */
    @DynamoDBAttribute(attributeName = "longTermDrugsCount")
    public Double getLongTermDrugCounts() {
        return realmGet$_longTermDrugCounts();
    }

    public void setLongTermDrugCounts(final Double _longTermDrugCounts) {
        this.realmSet$_longTermDrugCounts(_longTermDrugCounts);
    }
    @DynamoDBAttribute(attributeName = "ragweed")
    public Double getRagweed() {
        return realmGet$_ragweed();
    }

    public void setRagweed(final Double _ragweed) {
        this.realmSet$_ragweed(_ragweed);
    }
    @DynamoDBAttribute(attributeName = "so2")
    public Double getSO2() {
        return realmGet$_so2();
    }

    public void setSO2(final Double _so2) {
        this.realmSet$_so2(_so2);
    }
    @DynamoDBAttribute(attributeName = "no2")
    public Double getNO2() {
        return realmGet$_no2();
    }

    public void setNO2(final Double _no2) {
        this.realmSet$_no2(_no2);
    }
    @DynamoDBAttribute(attributeName = "uv")
    public Double getUv() {
        return realmGet$_uv();
    }

    public void setUv(final Double _uv) {
        this.realmSet$_uv(_uv);
    }
    @DynamoDBAttribute(attributeName = "tree")
    public Double getTree() {
        return realmGet$_tree();
    }

    public void setTree(final Double _tree) {
        this.realmSet$_tree(_tree);
    }
    @DynamoDBAttribute(attributeName = "reminderAddDate")
    public Double getReminderAddDate() {
        return realmGet$_reminderAddDate();
    }

    public void setReminderAddDate(final Double _reminderAddDate) {
        this.realmSet$_reminderAddDate(_reminderAddDate);
    }
    @DynamoDBAttribute(attributeName = "taken")
    public Boolean getTaken() {
        return realmGet$_taken();
    }

    public void setTaken(final Boolean _taken) {
        this.realmSet$_taken(_taken);
    }
    @DynamoDBAttribute(attributeName = "o3")
    public Double getO3() {
        return realmGet$_o3();
    }

    public void setO3(final Double _o3) {
        this.realmSet$_o3(_o3);
    }
    @DynamoDBAttribute(attributeName = "weatherIcon")
    public Double getWeatherIcon() {
        return realmGet$_weatherIcon();
    }

    public void setWeatherIcon(final Double _weatherIcon) {
        this.realmSet$_weatherIcon(_weatherIcon);
    }
    @DynamoDBAttribute(attributeName = "airQuality")
    public Double getAirQuality() {
        return realmGet$_airQuality();
    }

    public void setAirQuality(final Double _airQuality) {
        this.realmSet$_airQuality(_airQuality);
    }
    /**
     * Kept separately from date and stored under its own "dateAdded" attribute; nothing here
     * relates the two values.
     */
    @DynamoDBAttribute(attributeName = "dateAdded")
    public Double getDateAdded() {
        return realmGet$dateAdded();
    }

    public void setDateAdded(final Double dateAdded) {
        this.realmSet$dateAdded(dateAdded);
    }
    /**
     * The capital Z in "timeZone" is part of the stored attribute name.
     */
    @DynamoDBAttribute(attributeName = "timeZone")
    public String getTimezone() {
        return realmGet$timezone();
    }

    public void setTimezone(final String timezone) {
        this.realmSet$timezone(timezone);
    }
    @DynamoDBAttribute(attributeName = "distanceFromAirQualityStation")
    public Double getDistanceFromAirQualityStation() {
        return realmGet$distanceFromAirQualityStation();
    }

    /**
     * The parameter is named dist, but it is written into the distanceFromAirQualityStation field
     * through its realmSet$ pair like every other setter.
     */
    public void setDistanceFromAirQualityStation(final Double dist) {
        this.realmSet$distanceFromAirQualityStation(dist);
    }
    @DynamoDBAttribute(attributeName = "deviceCounterState")
    public Double getDeviceCounterState() {
        return realmGet$_deviceCounterState();
    }

    public void setDeviceCounterState(final Double _deviceCounterState) {
        this.realmSet$_deviceCounterState(_deviceCounterState);
    }
    @DynamoDBAttribute(attributeName = "faUsageTime")
    public Double getFaUsageTime() {
        return realmGet$_faUsageTime();
    }

    public void setFaUsageTime(final Double _faUsageTime) {
        this.realmSet$_faUsageTime(_faUsageTime);
    }
    @DynamoDBAttribute(attributeName = "drugType")
    public Double getDrugType() {
        return realmGet$_drugType();
    }

    public void setDrugType(final Double _drugType) {
        this.realmSet$_drugType(_drugType);
    }
    @DynamoDBAttribute(attributeName = "mold")
    public Double getMold() {
        return realmGet$_mold();
    }

    public void setMold(final Double _mold) {
        this.realmSet$_mold(_mold);
    }
    @DynamoDBAttribute(attributeName = "speed")
    public Double getSpeed() {
        return realmGet$_speed();
    }

    public void setSpeed(final Double _speed) {
        this.realmSet$_speed(_speed);
    }
    @DynamoDBAttribute(attributeName = "windSpeed")
    public Double getWindSpeed() {
        return realmGet$_windSpeed();
    }

    public void setWindSpeed(final Double _windSpeed) {
        this.realmSet$_windSpeed(_windSpeed);
    }
    @DynamoDBAttribute(attributeName = "windDirections")
    public Double getWindDirections() {
        return realmGet$_windDirections();
    }

    public void setWindDirections(final Double _windDirections) {
        this.realmSet$_windDirections(_windDirections);
    }
    @DynamoDBAttribute(attributeName = "pressure")
    public Double getPressure() {
        return realmGet$_pressure();
    }

    public void setPressure(final Double _pressure) {
        this.realmSet$_pressure(_pressure);
    }
    /**
     * A nullable Boolean, so three states reach the table: true, false and absent.
     */
    @DynamoDBAttribute(attributeName = "WiFiOn")
    public Boolean getWiFiOn() {
        return realmGet$_WiFiOn();
    }

    public void setWiFiOn(final Boolean _WiFiOn) {
        this.realmSet$_WiFiOn(_WiFiOn);
    }
    /**
     * Stored as its own attribute; no code here ties it to sysRemoved or clears one when the other
     * changes.
     */
    @DynamoDBAttribute(attributeName = "deleted")
    public Boolean getDeleted() {
        return realmGet$_deleted();
    }

    public void setDeleted(final Boolean _deleted) {
        this.realmSet$_deleted(_deleted);
    }
    @DynamoDBAttribute(attributeName = "manualAdd")
    public Boolean getManualAdd() {
        return realmGet$_manualAdd();
    }

    public void setManualAdd(final Boolean _manualAdd) {
        this.realmSet$_manualAdd(_manualAdd);
    }

    /**
     * Unlike the getters above, it has no DynamoDB annotation. It reads the Realm primary key,
     * which is separate from the cloud key.
     */
    public long getId() {
        return realmGet$id();
    }

    public void setId(final long id) {
        this.realmSet$id(id);
    }

    /**
     * Uses the is prefix because toSend is a primitive boolean; it returns false for an object
     * whose flag was never set.
     */
    public boolean isToSend() {
        return realmGet$toSend();
    }

    public void setToSend(final boolean toSend) {
        this.realmSet$toSend(toSend);
    }
    /**
     * These realmGet$/realmSet$ methods are the only code that touches the backing fields
     * directly. Every public getter and setter goes through them, so a subclass overriding them
     * redirects each read and write, including the values the DynamoDB mapper sees.
     */
    public String realmGet$_userId() {
        return this._userId;
    }

    public void realmSet$_userId(String _userId) {
        // The parameter shadows the field, so this. is required here. Without it, the assignment
        // would copy the parameter onto itself and leave the field unchanged.
        this._userId = _userId;
    }


    public String realmGet$_puffId() {
        return this._puffId;
    }

    public void realmSet$_puffId(String _puffId) {
        this._puffId = _puffId;
    }


    /**
     * getFormatedDate calls this twice, once for the null check and once to round, so on a managed
     * object both calls read from storage.
     */
    public Double realmGet$_date() {
        return this._date;
    }

    public void realmSet$_date(Double _date) {
        this._date = _date;
    }


    public Double realmGet$_temp() {
        return this._temp;
    }

    public void realmSet$_temp(Double _temp) {
        this._temp = _temp;
    }


    public Double realmGet$_longitude() {
        return this._longitude;
    }

    public void realmSet$_longitude(Double _longitude) {
        this._longitude = _longitude;
    }


    public Double realmGet$_latitude() {
        return this._latitude;
    }

    public void realmSet$_latitude(Double _latitude) {
        this._latitude = _latitude;
    }


    public Double realmGet$_altitude() {
        return this._altitude;
    }

    public void realmSet$_altitude(Double _altitude) {
        this._altitude = _altitude;
    }


    public String realmGet$_mac() {
        return this._mac;
    }

    public void realmSet$_mac(String _mac) {
        this._mac = _mac;
    }


    public Double realmGet$_pm25() {
        return this._pm25;
    }

    public void realmSet$_pm25(Double _pm25) {
        this._pm25 = _pm25;
    }


    public Double realmGet$_pm10() {
        return this._pm10;
    }

    public void realmSet$_pm10(Double _pm10) {
        this._pm10 = _pm10;
    }


    public Double realmGet$_grass() {
        return this._grass;
    }

    public void realmSet$_grass(Double _grass) {
        this._grass = _grass;
    }


    public Double realmGet$_humidity() {
        return this._humidity;
    }

    public void realmSet$_humidity(Double _humidity) {
        this._humidity = _humidity;
    }

    public Double realmGet$_counterState() {
        // Reads the field without this., which still resolves to the field because no parameter or
        // local shadows it here.
        return _counterState;
    }

    public void realmSet$_counterState(Double _counterState) {
        this._counterState = _counterState;
    }

    public Integer realmGet$_faTime() {
        // Returns the boxed value as stored; null passes through to getFaTime unchanged.
        return _faTime;
    }

    public void realmSet$_faTime(Integer _faTime) {
        this._faTime = _faTime;
    }

    public String realmGet$_reminderId() {
        return _reminderId;
    }

    public void realmSet$_reminderId(String _reminderId) {
        this._reminderId = _reminderId;
    }

    public Double realmGet$_longTermDrugPosition() {
        return _longTermDrugPosition;
    }

    public void realmSet$_longTermDrugPosition(Double _longTermDrugPosition) {
        this._longTermDrugPosition = _longTermDrugPosition;
    }

    public String realmGet$_longTermDrugId() {
        return _longTermDrugId;
    }

    public void realmSet$_longTermDrugId(String _longTermDrugId) {
        this._longTermDrugId = _longTermDrugId;
    }

    public Double realmGet$_longTermDrugCounts() {
        return _longTermDrugCounts;
    }

    public void realmSet$_longTermDrugCounts(Double _longTermDrugCounts) {
        this._longTermDrugCounts = _longTermDrugCounts;
    }

    public Double realmGet$_ragweed() {
        return _ragweed;
    }

    public void realmSet$_ragweed(Double _ragweed) {
        this._ragweed = _ragweed;
    }

    public Double realmGet$_so2() {
        return _so2;
    }

    public void realmSet$_so2(Double _so2) {
        this._so2 = _so2;
    }

    public Double realmGet$_no2() {
        return _no2;
    }

    public void realmSet$_no2(Double _no2) {
        this._no2 = _no2;
    }

    public Double realmGet$_uv() {
        return _uv;
    }

    public void realmSet$_uv(Double _uv) {
        this._uv = _uv;
    }

    public Double realmGet$_tree() {
        return _tree;
    }

    public void realmSet$_tree(Double _tree) {
        this._tree = _tree;
    }

    public Double realmGet$_reminderAddDate() {
        return _reminderAddDate;
    }

    public void realmSet$_reminderAddDate(Double _reminderAddDate) {
        this._reminderAddDate = _reminderAddDate;
    }

    public Boolean realmGet$_taken() {
        return _taken;
    }

    public void realmSet$_taken(Boolean _taken) {
        this._taken = _taken;
    }

    public Double realmGet$_o3() {
        return _o3;
    }

    public void realmSet$_o3(Double _o3) {
        this._o3 = _o3;
    }

    public Double realmGet$_weatherIcon() {
        return _weatherIcon;
    }

    public void realmSet$_weatherIcon(Double _weatherIcon) {
        this._weatherIcon = _weatherIcon;
    }

    public Double realmGet$_airQuality() {
        return _airQuality;
    }

    public void realmSet$_airQuality(Double _airQuality) {
        this._airQuality = _airQuality;
    }

    public Double realmGet$dateAdded() {
        return dateAdded;
    }

    public void realmSet$dateAdded(Double dateAdded) {
        this.dateAdded = dateAdded;
    }

    public boolean realmGet$toSend() {
        // Primitive return, so there is no null case, unlike the Boolean accessors below.
        return toSend;
    }

    public void realmSet$toSend(boolean toSend) {
        this.toSend = toSend;
    }

    public String realmGet$timezone() {
        return timezone;
    }

    public void realmSet$timezone(String timezone) {
        this.timezone = timezone;
    }

    public Double realmGet$distanceFromAirQualityStation() {
        return distanceFromAirQualityStation;
    }

    public void realmSet$distanceFromAirQualityStation(Double distanceFromAirQualityStation) {
        this.distanceFromAirQualityStation = distanceFromAirQualityStation;
    }

    public Double realmGet$_deviceCounterState() {
        return _deviceCounterState;
    }

    public void realmSet$_deviceCounterState(Double _deviceCounterState) {
        this._deviceCounterState = _deviceCounterState;
    }

    public Double realmGet$_faUsageTime() {
        return _faUsageTime;
    }

    public void realmSet$_faUsageTime(Double _faUsageTime) {
        this._faUsageTime = _faUsageTime;
    }

    public Double realmGet$_drugType() {
        return _drugType;
    }

    public void realmSet$_drugType(Double _drugType) {
        this._drugType = _drugType;
    }

    public long realmGet$id() {
        // Backs both getId and Realm's primary-key handling, so it is the value Realm uses to tell
        // stored PuffsDO objects apart.
        return id;
    }

    public void realmSet$id(long id) {
        this.id = id;
    }

    public Double realmGet$_mold() {
        return _mold;
    }

    public void realmSet$_mold(Double _mold) {
        this._mold = _mold;
    }
    public Double realmGet$_speed() {
        return _speed;
    }

    public void realmSet$_speed(Double _speed) {
        this._speed = _speed;
    }

    public Double realmGet$_windDirections() {
        return _windDirections;
    }

    public void realmSet$_windDirections(Double _windDirections) {
        this._windDirections = _windDirections;
    }
    public Double realmGet$_windSpeed() {
        return _windSpeed;
    }

    public void realmSet$_windSpeed(Double _windSpeed) {
        this._windSpeed = _windSpeed;
    }

    public Double realmGet$_pressure() {
        return _pressure;
    }

    public void realmSet$_pressure(Double _pressure) {
        this._pressure = _pressure;
    }

    public Boolean realmGet$_WiFiOn() {
        // Returns the wrapper as stored, so null means never set rather than false.
        return _WiFiOn;
    }

    public void realmSet$_WiFiOn(Boolean _WiFiOn) {
        this._WiFiOn = _WiFiOn;
    }

    public Boolean realmGet$_deleted() {
        return _deleted;
    }

    public void realmSet$_deleted(Boolean _deleted) {
        this._deleted = _deleted;
    }

    public Boolean realmGet$_manualAdd() {
        // Null when manualAdd was never set, which is different from an explicit false.
        return _manualAdd;
    }

    public void realmSet$_manualAdd(Boolean _manualAdd) {
        this._manualAdd = _manualAdd;
    }

    /**
     * This is stored under "systemRemoved". It goes through a realmGet$ accessor like the other
     * getters.
     */
    @DynamoDBAttribute(attributeName = "systemRemoved")
    public Boolean getSysRemoved() {
        return realmGet$sysRemoved();
    }

    /**
     * This writes through realmSet$sysRemoved like the other setters.
     */
    public void setSysRemoved(Boolean removed) {
        this.realmSet$sysRemoved(removed);
    }

    public Boolean realmGet$sysRemoved() {
        return sysRemoved;
    }

    public void realmSet$sysRemoved(Boolean sysRemoved) {
        // Accepts null, which getSysRemoved then returns unchanged rather than as false.
        this.sysRemoved = sysRemoved;
    }

}
