/*
 * Holds one timestamp record that is both a Realm object stored on the device and an item of the
 * DynamoDB table Timestamps, mapped through the annotated public getters. Each public getter and
 * setter delegates to a realmGet$ or realmSet$ accessor, and that accessor reads or writes the
 * matching private field. A RealmObjectProxy subclass can override those accessors so that reads
 * and writes reach the database instead of the fields. The DynamoDB key is the pair userId (hash
 * key, also hash key of index userId-index) and timestampId (range key), while Realm's own key is
 * the separate long id.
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
 * The mapper writes items to the table named Timestamps. Each annotated getter names the attribute
 * it fills, and those attribute names, not the Java property names, are what queries and scans
 * must use.
 */
@DynamoDBTable(tableName = "Timestamps")
public class TimestampsDO extends RealmObject
{
    /**
     * Every stored value except id and toSend is a boxed type, so it can be null, meaning not
     * recorded. A caller that unboxes a getter's result, as in double t = getTemp(), throws
     * NullPointerException when the value was never set.
     */
    private String _userId;
    /**
     * Stored under attribute timestampId but exposed through getPuffId and setPuffId. Together
     * with _userId it forms the DynamoDB composite key, so two records of one user with the same
     * value here are the same item and a save of the second overwrites the first.
     */
    private String _timestampId;
    private String _longTermDrugId;
    private Double _airQuality;
    private Double _altitude;
    private Double _counterState;
    private Double _drugType;
    private Double _humidity;
    private Double _mold;
    private Double _pm10;
    private Double _pm25;
    private Double _pressure;
    private Double _grass;
    private Double _ragweed;
    private Double _tree;
    /**
     * Latitude and longitude are plain Doubles with no range check, so any value, including one
     * outside -90 to 90, is stored as given.
     */
    private Double _longitude;
    private Double _latitude;
    private Double _speed;
    private Double _temp;
    private Double _uv;
    private Double _weatherIcon;
    private Double _windDirections;
    private Double _windSpeed;
    /**
     * getFormatedDate turns this value into a Date, reading it as milliseconds since the epoch.
     */
    private Double _date;
    private Double _longTermDrugPosition;
    /**
     * Mapped to attribute longTermDrugsCount, with an s on Drugs and none on Count, unlike the
     * field and property names.
     */
    private Double _longTermDrugCounts;
    private Double _o3;
    private Double _so2;
    private Double _no2;

    /**
     * This field and timezone have no leading underscore, and their accessors follow the field
     * name exactly, as realmGet$distanceFromAirQualityStation and realmGet$timezone. A rename must
     * change the field and its accessor pair together.
     */
    private Double distanceFromAirQualityStation;
    private Double _reminderAddDate;
    private String _reminderId;

    /**
     * Mapped to attribute timeZone with a capital Z, while the field and property use timezone.
     */
    private String timezone;

    private Boolean _taken;
    private Boolean _manualAdd;
    private Boolean _deleted;
    private Boolean _WiFiOn;

    private Double _lastTimeAppStarted;
    private Double _lastTimeConnectionStateChanged;
    /**
     * The only Integer among the stored values; every other number, counts included, is a Double.
     */
    private Integer _connectionState;

    /**
     * Realm's primary key is a primitive long that starts at 0 and has no link to the DynamoDB
     * key. Each object needs a distinct id before it is stored, because objects left at 0 share
     * the same key.
     */
    @PrimaryKey
    private long id;
    /**
     * Starts false for every newly constructed object and changes through setToSend or
     * realmSet$toSend. It is kept in Realm but carries no DynamoDB annotation.
     */
    private boolean toSend = false;

    /**
     * Only instances of a RealmObjectProxy subclass are initialised as proxies. A plain
     * TimestampsDO built with new keeps its values in its own fields.
     */
    public TimestampsDO(){
        // Realm proxy subclasses get set up here
        if(this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * userId plays two roles: hash key of the table and hash key of the global secondary index
     * userId-index. Items can therefore be fetched by user through the index as well as by the
     * full key.
     */
    @DynamoDBHashKey(attributeName = "userId")
    @DynamoDBIndexHashKey(attributeName = "userId", globalSecondaryIndexName = "userId-index")
    @DynamoDBAttribute(attributeName = "userId")
    public String getUserId() {
        // Reads through the accessor rather than the field so that a proxy's override can supply
        // the value from the database. Reading _userId directly would bypass that override.
        return realmGet$_userId();
    }
    public void setUserId(String value) {
        // Setters likewise write through the accessor. On an object managed by Realm the write has
        // to happen inside a Realm write transaction, which this class does not open itself.
        this.realmSet$_userId(value);
    }

    /**
     * The range key: getPuffId and setPuffId read and write _timestampId, and the mapper uses the
     * attribute name timestampId for it.
     */
    @DynamoDBRangeKey(attributeName = "timestampId")
    @DynamoDBAttribute(attributeName = "timestampId")
    public String getPuffId() {
        return realmGet$_timestampId();
    }

    public void setPuffId(String value) {
        this.realmSet$_timestampId(value);
    }

    /**
     * This and every attribute below it is ordinary data. None of them takes part in the table key
     * or the index key.
     */
    @DynamoDBAttribute(attributeName = "longTermDrugId")
    public String getLongTermDrugId() {
        return realmGet$_longTermDrugId();
    }
    public void setLongTermDrugId(String value) {
        this.realmSet$_longTermDrugId(value);
    }

    @DynamoDBAttribute(attributeName = "airQuality")
    public Double getAirQuality() {
        return realmGet$_airQuality();
    }
    /**
     * Each setter accepts null, which clears the stored value.
     */
    public void setAirQuality(Double value) {
        this.realmSet$_airQuality(value);
    }

    @DynamoDBAttribute(attributeName = "altitude")
    public Double getAltitude() {
        return realmGet$_altitude();
    }
    public void setAltitude(Double value) {
        this.realmSet$_altitude(value);
    }

    @DynamoDBAttribute(attributeName = "counterState")
    public Double getCounterState() {
        return realmGet$_counterState();
    }
    public void setCounterState(Double value) {
        this.realmSet$_counterState(value);
    }

    /**
     * Numeric codes such as this one travel as Double values. A comparison such as getDrugType()
     * == 2 unboxes first, so it is numeric but throws NullPointerException when the value is null.
     */
    @DynamoDBAttribute(attributeName = "drugType")
    public Double getDrugType() {
        return realmGet$_drugType();
    }
    public void setDrugType(Double value) {
        this.realmSet$_drugType(value);
    }

    @DynamoDBAttribute(attributeName = "humidity")
    public Double getHumidity() {
        return realmGet$_humidity();
    }
    public void setHumidity(Double value) {
        this.realmSet$_humidity(value);
    }

    @DynamoDBAttribute(attributeName = "mold")
    public Double getMold() {
        return realmGet$_mold();
    }
    public void setMold(Double value) {
        this.realmSet$_mold(value);
    }

    /**
     * The getter names here use upper case, getPM10 and likewise getO3, getSO2 and getNO2. The
     * attributes and fields are lower case, and the mapper keys on the attribute name.
     */
    @DynamoDBAttribute(attributeName = "pm10")
    public Double getPM10() {
        return realmGet$_pm10();
    }
    public void setPM10(Double value) {
        this.realmSet$_pm10(value);
    }

    @DynamoDBAttribute(attributeName = "pm25")
    public Double getPM25() {
        return realmGet$_pm25();
    }
    public void setPM25(Double value) {
        this.realmSet$_pm25(value);
    }

    @DynamoDBAttribute(attributeName = "pressure")
    public Double getPressure() {
        return realmGet$_pressure();
    }
    public void setPressure(Double value) {
        this.realmSet$_pressure(value);
    }

    @DynamoDBAttribute(attributeName = "grass")
    public Double getGrass() {
        return realmGet$_grass();
    }
    public void setGrass(Double value) {
        this.realmSet$_grass(value);
    }

    @DynamoDBAttribute(attributeName = "ragweed")
    public Double getRagweed() {
        return realmGet$_ragweed();
    }
    public void setRagweed(Double value) {
        this.realmSet$_ragweed(value);
    }

    @DynamoDBAttribute(attributeName = "tree")
    public Double getTree() {
        return realmGet$_tree();
    }
    public void setTree(Double value) {
        this.realmSet$_tree(value);
    }

    @DynamoDBAttribute(attributeName = "longitude")
    public Double getLongitude() {
        return realmGet$_longitude();
    }
    public void setLongitude(Double value) {
        this.realmSet$_longitude(value);
    }

    @DynamoDBAttribute(attributeName = "latitude")
    public Double getLatitude() {
        return realmGet$_latitude();
    }
    public void setLatitude(Double value) {
        this.realmSet$_latitude(value);
    }

    @DynamoDBAttribute(attributeName = "speed")
    public Double getSpeed() {
        return realmGet$_speed();
    }
    public void setSpeed(Double value) {
        this.realmSet$_speed(value);
    }

    @DynamoDBAttribute(attributeName = "temp")
    public Double getTemp() {
        return realmGet$_temp();
    }
    public void setTemp(Double value) {
        this.realmSet$_temp(value);
    }

    @DynamoDBAttribute(attributeName = "uv")
    public Double getUv() {
        return realmGet$_uv();
    }
    public void setUv(Double value) {
        this.realmSet$_uv(value);
    }

    @DynamoDBAttribute(attributeName = "weatherIcon")
    public Double getWeatherIcon() {
        return realmGet$_weatherIcon();
    }
    public void setWeatherIcon(Double value) {
        this.realmSet$_weatherIcon(value);
    }

    @DynamoDBAttribute(attributeName = "windDirections")
    public Double getWindDirections() {
        return realmGet$_windDirections();
    }
    public void setWindDirections(Double value) {
        this.realmSet$_windDirections(value);
    }

    @DynamoDBAttribute(attributeName = "windSpeed")
    public Double getWindSpeed() {
        return realmGet$_windSpeed();
    }
    public void setWindSpeed(Double value) {
        this.realmSet$_windSpeed(value);
    }

    /**
     * Raw stored value of date; getFormatedDate gives the same value as a Date.
     */
    @DynamoDBAttribute(attributeName = "date")
    public Double getDate() {
        return realmGet$_date();
    }
    public void setDate(Double value) {
        this.realmSet$_date(value);
    }

    /**
     * DynamoDBIgnore keeps this derived value out of the mapping, so it is never written as an
     * attribute, and it has no setter.
     */
    @DynamoDBIgnore
    public Date getFormatedDate() {
        // Rounds the stored Double to the nearest long before building the Date, so 1500.6 becomes
        // a Date 1501 milliseconds after the epoch. A null value yields null instead of failing on
        // unboxing, and NaN rounds to 0, which gives the epoch itself.
        return ( realmGet$_date() != null ) ? new Date(Math.round(realmGet$_date())) : null;
    }

    @DynamoDBAttribute(attributeName = "longTermDrugPosition")
    public Double getLongTermDrugPosition() {
        return realmGet$_longTermDrugPosition();
    }
    public void setLongTermDrugPosition(Double value) {
        this.realmSet$_longTermDrugPosition(value);
    }

    /**
     * This annotation is the only link between property LongTermDrugCounts and attribute
     * longTermDrugsCount. Changing it would leave items already stored under the old attribute
     * name unread.
     */
    @DynamoDBAttribute(attributeName = "longTermDrugsCount")
    public Double getLongTermDrugCounts() {
        return realmGet$_longTermDrugCounts();
    }
    public void setLongTermDrugCounts(Double value) {
        this.realmSet$_longTermDrugCounts(value);
    }

    @DynamoDBAttribute(attributeName = "o3")
    public Double getO3() {
        return realmGet$_o3();
    }
    public void setO3(Double value) {
        this.realmSet$_o3(value);
    }

    @DynamoDBAttribute(attributeName = "so2")
    public Double getSO2() {
        return realmGet$_so2();
    }
    public void setSO2(Double value) {
        this.realmSet$_so2(value);
    }

    @DynamoDBAttribute(attributeName = "no2")
    public Double getNO2() {
        return realmGet$_no2();
    }
    public void setNO2(Double value) {
        this.realmSet$_no2(value);
    }

    @DynamoDBAttribute(attributeName = "distanceFromAirQualityStation")
    public Double getDistanceFromAirQualityStation() {
        return realmGet$distanceFromAirQualityStation();
    }
    public void setDistanceFromAirQualityStation(Double value) {
        this.realmSet$distanceFromAirQualityStation(value);
    }

    /**
     * reminderAddDate, lastTimeAppStarted and lastTimeConnectionStateChanged are Doubles like date
     * but have no Date-returning helper, so callers convert them themselves.
     */
    @DynamoDBAttribute(attributeName = "reminderAddDate")
    public Double getReminderAddDate() {
        return realmGet$_reminderAddDate();
    }
    public void setReminderAddDate(Double value) {
        this.realmSet$_reminderAddDate(value);
    }

    @DynamoDBAttribute(attributeName = "reminderId")
    public String getReminderId() {
        return realmGet$_reminderId();
    }
    public void setReminderId(String value) {
        this.realmSet$_reminderId(value);
    }

    @DynamoDBAttribute(attributeName = "timeZone")
    public String getTimezone() {
        return realmGet$timezone();
    }
    public void setTimezone(String value) {
        this.realmSet$timezone(value);
    }

    /**
     * The four Boolean flags have three values: true, false, or null when never set.
     * Boolean.TRUE.equals(getTaken()) avoids the NullPointerException that if (getTaken()) throws
     * on null.
     */
    @DynamoDBAttribute(attributeName = "taken")
    public Boolean getTaken() {
        return realmGet$_taken();
    }
    public void setTaken(Boolean value) {
        this.realmSet$_taken(value);
    }

    @DynamoDBAttribute(attributeName = "manualAdd")
    public Boolean getManualAdd() {
        return realmGet$_manualAdd();
    }
    public void setManualAdd(Boolean value) {
        this.realmSet$_manualAdd(value);
    }

    @DynamoDBAttribute(attributeName = "deleted")
    public Boolean getDeleted() {
        return realmGet$_deleted();
    }
    public void setDeleted(Boolean value) {
        this.realmSet$_deleted(value);
    }

    @DynamoDBAttribute(attributeName = "WiFiOn")
    public Boolean getWiFiOn() {
        return realmGet$_WiFiOn();
    }
    public void setWiFiOn(Boolean value) {
        this.realmSet$_WiFiOn(value);
    }

    @DynamoDBAttribute(attributeName = "lastTimeAppStarted")
    public Double getLastTimeAppStarted() {
        return realmGet$_lastTimeAppStarted();
    }
    public void setLastTimeAppStarted(Double value) {
        this.realmSet$_lastTimeAppStarted(value);
    }

    @DynamoDBAttribute(attributeName = "lastTimeConnectionStateChanged")
    public Double getLastTimeConnectionStateChanged() {
        return realmGet$_lastTimeConnectionStateChanged();
    }
    public void setLastTimeConnectionStateChanged(Double value) {
        this.realmSet$_lastTimeConnectionStateChanged(value);
    }

    @DynamoDBAttribute(attributeName = "connectionState")
    public Integer getConnectionState() {
        return realmGet$_connectionState();
    }
    public void setConnectionState(Integer value) {
        this.realmSet$_connectionState(value);
    }

    /**
     * The Realm primary key of an object already stored cannot be changed, so assign it before
     * copying the object into Realm.
     */
    public void setId(long value) {
        this.realmSet$id(value);
    }

    public long getId() {
        return realmGet$id();
    }

    /**
     * toSend is a primitive boolean, so unlike the Boolean flags it is never null, and isToSend
     * returns false until it is set.
     */
    public void setToSend(boolean value) {
        this.realmSet$toSend(value);
    }

    public boolean isToSend() {
        return realmGet$toSend();
    }

    /**
     * The realmGet$ and realmSet$ methods below are the only code that touches the private fields.
     * On a plain object they read and write those fields directly. A RealmObjectProxy subclass can
     * override each one, which is why the public getters and setters call them instead of the
     * fields.
     */
    public Double realmGet$_airQuality() {
        return _airQuality;
    }

    public Double realmGet$_altitude() {
        return _altitude;
    }

    public Double realmGet$_counterState() {
        return _counterState;
    }

    public Double realmGet$_drugType() {
        return _drugType;
    }

    public Double realmGet$_humidity() {
        return _humidity;
    }

    public Double realmGet$_mold() {
        return _mold;
    }

    public Double realmGet$_pm10() {
        return _pm10;
    }

    public Double realmGet$_pm25() {
        return _pm25;
    }

    public Double realmGet$_pressure() {
        return _pressure;
    }

    public Double realmGet$_grass() {
        return _grass;
    }

    public Double realmGet$_ragweed() {
        return _ragweed;
    }

    public Double realmGet$_tree() {
        return _tree;
    }

    public Double realmGet$_longitude() {
        return _longitude;
    }

    public Double realmGet$_latitude() {
        return _latitude;
    }

    public Double realmGet$_speed() {
        return _speed;
    }

    public Double realmGet$_temp() {
        return _temp;
    }

    public Double realmGet$_uv() {
        return _uv;
    }

    public Double realmGet$_weatherIcon() {
        return _weatherIcon;
    }

    public Double realmGet$_windDirections() {
        return _windDirections;
    }

    public Double realmGet$_windSpeed() {
        return _windSpeed;
    }

    public Double realmGet$_date() {
        return _date;
    }

    public Double realmGet$_longTermDrugPosition() {
        return _longTermDrugPosition;
    }

    public Double realmGet$_longTermDrugCounts() {
        return _longTermDrugCounts;
    }

    public Double realmGet$_reminderAddDate() {
        return _reminderAddDate;
    }

    public String realmGet$_reminderId() {
        return _reminderId;
    }

    public String realmGet$timezone() {
        return timezone;
    }

    public Boolean realmGet$_taken() {
        return _taken;
    }

    public Boolean realmGet$_manualAdd() {
        return _manualAdd;
    }

    public Boolean realmGet$_deleted() {
        return _deleted;
    }

    public Boolean realmGet$_WiFiOn() {
        return _WiFiOn;
    }

    public Double realmGet$_lastTimeAppStarted() {
        return _lastTimeAppStarted;
    }

    public Double realmGet$_lastTimeConnectionStateChanged() {
        return _lastTimeConnectionStateChanged;
    }

    public Integer realmGet$_connectionState() {
        return _connectionState;
    }

    /**
     * Each setter stores the given value unchanged, null included, with no range or validity
     * check.
     */
    public void realmSet$_airQuality(Double value) {
        this._airQuality = value;
    }

    public void realmSet$_altitude(Double value) {
        this._altitude = value;
    }

    public void realmSet$_counterState(Double value) {
        this._counterState = value;
    }

    public void realmSet$_drugType(Double value) {
        this._drugType = value;
    }

    public void realmSet$_humidity(Double value) {
        this._humidity = value;
    }

    public void realmSet$_mold(Double value) {
        this._mold = value;
    }

    public void realmSet$_pm10(Double value) {
        this._pm10 = value;
    }

    public void realmSet$_pm25(Double value) {
        this._pm25 = value;
    }

    public void realmSet$_pressure(Double value) {
        this._pressure = value;
    }

    public void realmSet$_grass(Double value) {
        this._grass = value;
    }

    public void realmSet$_ragweed(Double value) {
        this._ragweed = value;
    }

    public void realmSet$_tree(Double value) {
        this._tree = value;
    }

    public void realmSet$_longitude(Double value) {
        this._longitude = value;
    }

    public void realmSet$_latitude(Double value) {
        this._latitude = value;
    }

    public void realmSet$_speed(Double value) {
        this._speed = value;
    }

    public void realmSet$_temp(Double value) {
        this._temp = value;
    }

    public void realmSet$_uv(Double value) {
        this._uv = value;
    }

    public void realmSet$_weatherIcon(Double value) {
        this._weatherIcon = value;
    }

    public void realmSet$_windDirections(Double value) {
        this._windDirections = value;
    }

    public void realmSet$_windSpeed(Double value) {
        this._windSpeed = value;
    }

    public void realmSet$_date(Double value) {
        this._date = value;
    }

    public void realmSet$_longTermDrugPosition(Double value) {
        this._longTermDrugPosition = value;
    }

    public void realmSet$_longTermDrugCounts(Double value) {
        this._longTermDrugCounts = value;
    }

    public void realmSet$_reminderAddDate(Double value) {
        this._reminderAddDate = value;
    }

    public void realmSet$_reminderId(String value) {
        this._reminderId = value;
    }

    public void realmSet$timezone(String value) {
        this.timezone = value;
    }

    public void realmSet$_taken(Boolean value) {
        this._taken = value;
    }

    public void realmSet$_manualAdd(Boolean value) {
        this._manualAdd = value;
    }

    public void realmSet$_deleted(Boolean value) {
        this._deleted = value;
    }

    public void realmSet$_WiFiOn(Boolean value) {
        this._WiFiOn = value;
    }

    public void realmSet$_lastTimeAppStarted(Double value) {
        this._lastTimeAppStarted = value;
    }

    public void realmSet$_lastTimeConnectionStateChanged(Double value) {
        this._lastTimeConnectionStateChanged = value;
    }

    public void realmSet$_connectionState(Integer value) {
        this._connectionState = value;
    }

    /**
     * The key accessors accept null for userId and timestampId, though the DynamoDB mapper needs
     * the key values present to save or load an item.
     */
    public String realmGet$_userId() {
        return this._userId;
    }

    public void realmSet$_userId(String value) {
        this._userId = value;
    }

    public String realmGet$_timestampId() {
        return this._timestampId;
    }

    public void realmSet$_timestampId(String value) {
        this._timestampId = value;
    }

    public String realmGet$_longTermDrugId() {
        return _longTermDrugId;
    }

    public void realmSet$_longTermDrugId(String longTermDrugId) {
        this._longTermDrugId = longTermDrugId;
    }

    public Double realmGet$_o3() {
        return _o3;
    }

    public void realmSet$_o3(Double o3) {
        this._o3 = o3;
    }

    public Double realmGet$_so2() {
        return _so2;
    }

    public void realmSet$_so2(Double so2) {
        this._so2 = so2;
    }

    public Double realmGet$_no2() {
        return _no2;
    }

    public void realmSet$_no2(Double no2) {
        this._no2 = no2;
    }

    public Double realmGet$distanceFromAirQualityStation() {
        return distanceFromAirQualityStation;
    }

    /**
     * The parameter shadows the field of the same name, so this. is required to assign the field.
     * Without it the parameter would be assigned to itself and the field would keep its old value;
     * realmSet$id and realmSet$toSend rely on the same rule.
     */
    public void realmSet$distanceFromAirQualityStation(Double distanceFromAirQualityStation) {
        this.distanceFromAirQualityStation = distanceFromAirQualityStation;
    }

    /**
     * id stays 0 until setId or realmSet$id assigns it.
     */
    public long realmGet$id() {
        return id;
    }

    public void realmSet$id(long id) {
        this.id = id;
    }

    public boolean realmGet$toSend() {
        return toSend;
    }

    public void realmSet$toSend(boolean toSend) {
        this.toSend = toSend;
    }
}
