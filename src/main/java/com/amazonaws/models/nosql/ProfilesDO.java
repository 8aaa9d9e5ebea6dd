/*
 * Holds a user's profile so that the same object can be kept in Realm and loaded or saved with the
 * DynamoDB mapper, with _userId as the key in both stores. Each public getter carries a
 * @DynamoDBAttribute naming its remote attribute and reads through a realmGet$ method, and each
 * setter writes through the matching realmSet$ method. Most fields use a leading underscore, while
 * seven do not, and their accessor names follow their field names. Numeric values are kept as
 * nullable Double and one flag as nullable Boolean, so an unset value stays null rather than 0 or
 * false.
 */
package com.amazonaws.models.nosql;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

/**
 * The mapper loads and saves this class against the named table. Because the class also extends
 * RealmObject, one instance can be stored locally and remotely without conversion.
 */
@DynamoDBTable(tableName = "findair-mobilehub-1956675815-profiles")

public class ProfilesDO extends RealmObject {
    /**
     * Declared ahead of the underscored fields and mapped to an attribute of the same name through
     * getDatabaseReplaced.
     */
    private Double databaseReplaced;
    /**
     * These Double fields are nullable, so a profile loaded without an attribute keeps null here,
     * and callers that unbox them need a null check.
     */
    private Double _activities;

    private Double _actualDrug;

    private Double _actualState;

    private Double _actualStateRed;

    private Double _animals;

    private Double _birthdate;

    private Double _dust;

    private String _email;

    private String _emailForFA;

    private Double _foodAllergy;

    private Double _grass;

    private Double _lastBottleChangeDate;

    /**
     * A nullable Boolean, so it can be true, false, or null when never set.
     */
    private Boolean _male;

    private Double _mold;

    private String _name;

    private String _others;

    private Double _perfume;

    private Double _pollution;

    private Double _ragweed;

    private Double _smoke;

    private Double _stress;

    private String _surname;

    private Double _temperature;

    private Double _termsAcceptanceDate;

    private Double _tree;

    /**
     * The key of the Realm table. getUserId also marks it as the DynamoDB hash key, so one string
     * identifies the profile in both stores.
     */
    @PrimaryKey
    private String _userId;

    /**
     * This field and the five after it drop the underscore. Their realmGet$/realmSet$ methods
     * follow the bare field names, and the two must stay in step if either is renamed.
     */
    private String fcmToken;

    private String guardianNumber;

    private String gym;

    private String home;

    private String school;

    private String work;

    /**
     * The attribute name is the field name without its underscore. None of the setters is
     * annotated: the mapper pairs each annotated getter with the setter of the same property name
     * to write loaded values back.
     */
    @DynamoDBAttribute(attributeName = "activities")
    public Double getActivities() {
        return this.realmGet$_activities();
    }

    public void setActivities(Double _activities) {
        this.realmSet$_activities(_activities);
    }

    @DynamoDBAttribute(attributeName = "actualDrug")
    public Double getActualDrug() {
        return this.realmGet$_actualDrug();
    }

    public void setActualDrug(Double _actualDrug) {
        this.realmSet$_actualDrug(_actualDrug);
    }

    @DynamoDBAttribute(attributeName = "actualState")
    public Double getActualState() {
        return this.realmGet$_actualState();
    }

    public void setActualState(Double _actualState) {
        this.realmSet$_actualState(_actualState);
    }

    /**
     * The getter and setter are named Secondary, but the annotation fixes the attribute name and
     * the accessor reads _actualStateRed. Renaming these methods therefore leaves both stored
     * names unchanged, as long as the setter keeps matching the getter.
     */
    @DynamoDBAttribute(attributeName = "actualStateRed")
    public Double getActualStateSecondary() {
        return this.realmGet$_actualStateRed();
    }

    /**
     * Writes the field behind the actualStateRed attribute, despite the Secondary name.
     */
    public void setActualStateSecondary(Double _actualStateSecondary) {
        this.realmSet$_actualStateRed(_actualStateSecondary);
    }

    @DynamoDBAttribute(attributeName = "animals")
    public Double getAnimals() {
        return this.realmGet$_animals();
    }

    public void setAnimals(Double _animals) {
        this.realmSet$_animals(_animals);
    }

    @DynamoDBAttribute(attributeName = "birthdate")
    public Double getBirthdate() {
        return this.realmGet$_birthdate();
    }

    public void setBirthdate(Double _birthdate) {
        this.realmSet$_birthdate(_birthdate);
    }

    /**
     * This property has no leading underscore in its field or realm accessor names.
     */
    @DynamoDBAttribute(attributeName = "databaseReplaced")
    public Double getDatabaseReplaced() {
        return this.realmGet$databaseReplaced();
    }

    public void setDatabaseReplaced(Double databaseReplaced) {
        this.realmSet$databaseReplaced(databaseReplaced);
    }

    @DynamoDBAttribute(attributeName = "dust")
    public Double getDust() {
        return this.realmGet$_dust();
    }

    public void setDust(Double _dust) {
        this.realmSet$_dust(_dust);
    }

    @DynamoDBAttribute(attributeName = "email")
    public String getEmail() {
        return this.realmGet$_email();
    }

    public void setEmail(String _email) {
        this.realmSet$_email(_email);
    }

    @DynamoDBAttribute(attributeName = "emailForFA")
    public String getEmailForFA() {
        return this.realmGet$_emailForFA();
    }

    public void setEmailForFA(String _emailForFA) {
        this.realmSet$_emailForFA(_emailForFA);
    }

    /**
     * One of the fields without an underscore, and its Realm accessor is named realmGet$fcmToken
     * to match.
     */
    @DynamoDBAttribute(attributeName = "fcmToken")
    public String getFcmToken() {
        return this.realmGet$fcmToken();
    }

    public void setFcmToken(String fcmToken) {
        this.realmSet$fcmToken(fcmToken);
    }

    @DynamoDBAttribute(attributeName = "foodAllergy")
    public Double getFoodAllergy() {
        return this.realmGet$_foodAllergy();
    }

    public void setFoodAllergy(Double _foodAllergy) {
        this.realmSet$_foodAllergy(_foodAllergy);
    }

    @DynamoDBAttribute(attributeName = "grass")
    public Double getGrass() {
        return this.realmGet$_grass();
    }

    public void setGrass(Double _grass) {
        this.realmSet$_grass(_grass);
    }
    @DynamoDBAttribute(attributeName = "guardianNumber")
    public String getGuardianNumber() {
        return this.realmGet$guardianNumber();
    }

    public void setGuardianNumber(String guardianNumber) {
        this.realmSet$guardianNumber(guardianNumber);
    }

    @DynamoDBAttribute(attributeName = "gym")
    public String getGym() {
        return this.realmGet$gym();
    }

    public void setGym(String gym) {
        this.realmSet$gym(gym);
    }

    @DynamoDBAttribute(attributeName = "home")
    public String getHome() {
        return this.realmGet$home();
    }

    public void setHome(String home) {
        this.realmSet$home(home);
    }

    @DynamoDBAttribute(attributeName = "lastBottleChangeDate")
    public Double getLastBottleChangeDate() {
        return this.realmGet$_lastBottleChangeDate();
    }

    public void setLastBottleChangeDate(Double _lastBottleChangeDate) {
        this.realmSet$_lastBottleChangeDate(_lastBottleChangeDate);
    }

    /**
     * Returns the nullable Boolean as is, so unboxing it into a boolean throws when the flag was
     * never set.
     */
    @DynamoDBAttribute(attributeName = "male")
    public Boolean getMale() {
        return this.realmGet$_male();
    }

    public void setMale(Boolean _male) {
        this.realmSet$_male(_male);
    }

    @DynamoDBAttribute(attributeName = "mold")
    public Double getMold() {
        return this.realmGet$_mold();
    }

    public void setMold(Double _mold) {
        this.realmSet$_mold(_mold);
    }

    @DynamoDBAttribute(attributeName = "name")
    public String getName() {
        return this.realmGet$_name();
    }

    public void setName(String _name) {
        this.realmSet$_name(_name);
    }

    @DynamoDBAttribute(attributeName = "others")
    public String getOthers() {
        return this.realmGet$_others();
    }

    public void setOthers(String _others) {
        this.realmSet$_others(_others);
    }

    @DynamoDBAttribute(attributeName = "perfume")
    public Double getPerfume() {
        return this.realmGet$_perfume();
    }

    public void setPerfume(Double _perfume) {
        this.realmSet$_perfume(_perfume);
    }

    @DynamoDBAttribute(attributeName = "pollution")
    public Double getPollution() {
        return this.realmGet$_pollution();
    }

    public void setPollution(Double _pollution) {
        this.realmSet$_pollution(_pollution);
    }

    @DynamoDBAttribute(attributeName = "ragweed")
    public Double getRagweed() {
        return this.realmGet$_ragweed();
    }

    public void setRagweed(Double _ragweed) {
        this.realmSet$_ragweed(_ragweed);
    }

    @DynamoDBAttribute(attributeName = "school")
    public String getSchool() {
        return this.realmGet$school();
    }

    public void setSchool(String school) {
        this.realmSet$school(school);
    }

    @DynamoDBAttribute(attributeName = "smoke")
    public Double getSmoke() {
        return this.realmGet$_smoke();
    }

    public void setSmoke(Double _smoke) {
        this.realmSet$_smoke(_smoke);
    }

    @DynamoDBAttribute(attributeName = "stress")
    public Double getStress() {
        return this.realmGet$_stress();
    }

    public void setStress(Double _stress) {
        this.realmSet$_stress(_stress);
    }

    @DynamoDBAttribute(attributeName = "surname")
    public String getSurname() {
        return this.realmGet$_surname();
    }

    public void setSurname(String _surname) {
        this.realmSet$_surname(_surname);
    }

    @DynamoDBAttribute(attributeName = "temperature")
    public Double getTemperature() {
        return this.realmGet$_temperature();
    }

    public void setTemperature(Double _temperature) {
        this.realmSet$_temperature(_temperature);
    }

    @DynamoDBAttribute(attributeName = "termsAcceptanceDate")
    public Double getTermsAcceptanceDate() {
        return this.realmGet$_termsAcceptanceDate();
    }

    public void setTermsAcceptanceDate(Double _termsAcceptanceDate) {
        this.realmSet$_termsAcceptanceDate(_termsAcceptanceDate);
    }

    @DynamoDBAttribute(attributeName = "tree")
    public Double getTree() {
        return this.realmGet$_tree();
    }

    public void setTree(Double _tree) {
        this.realmSet$_tree(_tree);
    }

    @DynamoDBHashKey(attributeName = "userId")
    @DynamoDBAttribute(attributeName = "userId")
    public String getUserId() {
        return this.realmGet$_userId();
    }

    /**
     * Set this before saving to either store, since both key the profile on this value.
     */
    public void setUserId(final String _userId) {
        this.realmSet$_userId(_userId);
    }

    @DynamoDBAttribute(attributeName = "work")
    public String getWork() {
        return this.realmGet$work();
    }

    public void setWork(String work) {
        this.realmSet$work(work);
    }
    /**
     * A public no-argument constructor is what Realm and the DynamoDB mapper use to create
     * instances before filling their fields.
     */
    public ProfilesDO() {
        // lets a Realm proxy subclass initialise itself
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }
    /**
     * Plain field accessors that the public getters and setters route through. When the object is
     * managed, Realm's proxy overrides them to read and write the database.
     */
    public Double realmGet$_activities() {
        return this._activities;
    }

    public void realmSet$_activities(final Double _activities) {
        this._activities = _activities;
    }
    public Double realmGet$_actualDrug() {
        return this._actualDrug;
    }

    public void realmSet$_actualDrug(final Double _actualDrug) {
        this._actualDrug = _actualDrug;
    }
    public Double realmGet$_actualState() {
        return this._actualState;
    }

    public void realmSet$_actualState(final Double _actualState) {
        this._actualState = _actualState;
    }
    public Double realmGet$_actualStateRed() {
        return this._actualStateRed;
    }

    public void realmSet$_actualStateRed(final Double _actualStateRed) {
        this._actualStateRed = _actualStateRed;
    }
    public Double realmGet$_animals() {
        return this._animals;
    }

    public void realmSet$_animals(final Double _animals) {
        this._animals = _animals;
    }
    public Double realmGet$_birthdate() {
        return this._birthdate;
    }

    public void realmSet$_birthdate(final Double _birthdate) {
        this._birthdate = _birthdate;
    }
    /**
     * Accessor names follow the field without an underscore, matching the declaration at the top
     * of the class.
     */
    public Double realmGet$databaseReplaced() {
        return this.databaseReplaced;
    }

    public void realmSet$databaseReplaced(final Double databaseReplaced) {
        this.databaseReplaced = databaseReplaced;
    }
    public Double realmGet$_dust() {
        return this._dust;
    }

    public void realmSet$_dust(final Double _dust) {
        this._dust = _dust;
    }
    public String realmGet$_email() {
        return this._email;
    }

    public void realmSet$_email(final String _email) {
        this._email = _email;
    }
    public String realmGet$_emailForFA() {
        return this._emailForFA;
    }

    public void realmSet$_emailForFA(final String _emailForFA) {
        this._emailForFA = _emailForFA;
    }
    public Double realmGet$_foodAllergy() {
        return this._foodAllergy;
    }

    public void realmSet$_foodAllergy(final Double _foodAllergy) {
        this._foodAllergy = _foodAllergy;
    }
    public Double realmGet$_grass() {
        return this._grass;
    }

    public void realmSet$_grass(final Double _grass) {
        this._grass = _grass;
    }
    public Double realmGet$_lastBottleChangeDate() {
        return this._lastBottleChangeDate;
    }

    public void realmSet$_lastBottleChangeDate(final Double _lastBottleChangeDate) {
        this._lastBottleChangeDate = _lastBottleChangeDate;
    }
    /**
     * Passes the Boolean through unchanged, null included.
     */
    public Boolean realmGet$_male() {
        return this._male;
    }

    public void realmSet$_male(final Boolean _male) {
        this._male = _male;
    }
    public Double realmGet$_mold() {
        return this._mold;
    }

    public void realmSet$_mold(final Double _mold) {
        this._mold = _mold;
    }
    public String realmGet$_name() {
        return this._name;
    }

    public void realmSet$_name(final String _name) {
        this._name = _name;
    }
    public String realmGet$_others() {
        return this._others;
    }

    public void realmSet$_others(final String _others) {
        this._others = _others;
    }
    public Double realmGet$_perfume() {
        return this._perfume;
    }

    public void realmSet$_perfume(final Double _perfume) {
        this._perfume = _perfume;
    }
    public Double realmGet$_pollution() {
        return this._pollution;
    }

    public void realmSet$_pollution(final Double _pollution) {
        this._pollution = _pollution;
    }
    public Double realmGet$_ragweed() {
        return this._ragweed;
    }

    public void realmSet$_ragweed(final Double _ragweed) {
        this._ragweed = _ragweed;
    }
    public Double realmGet$_smoke() {
        return this._smoke;
    }

    public void realmSet$_smoke(final Double _smoke) {
        this._smoke = _smoke;
    }
    public Double realmGet$_stress() {
        return this._stress;
    }

    public void realmSet$_stress(final Double _stress) {
        this._stress = _stress;
    }
    public String realmGet$_surname() {
        return this._surname;
    }

    public void realmSet$_surname(final String _surname) {
        this._surname = _surname;
    }
    public Double realmGet$_temperature() {
        return this._temperature;
    }

    public void realmSet$_temperature(final Double _temperature) {
        this._temperature = _temperature;
    }
    public Double realmGet$_termsAcceptanceDate() {
        return this._termsAcceptanceDate;
    }

    public void realmSet$_termsAcceptanceDate(final Double _termsAcceptanceDate) {
        this._termsAcceptanceDate = _termsAcceptanceDate;
    }
    public Double realmGet$_tree() {
        return this._tree;
    }

    public void realmSet$_tree(final Double _tree) {
        this._tree = _tree;
    }
    /**
     * Raw accessor for the primary key shared by the Realm table and the DynamoDB hash key.
     */
    public String realmGet$_userId() {
        return this._userId;
    }

    public void realmSet$_userId(final String _userId) {
        this._userId = _userId;
    }
    /**
     * Accessors for the six fields without underscores follow from here, each named after its bare
     * field.
     */
    public String realmGet$fcmToken() {
        return this.fcmToken;
    }

    public void realmSet$fcmToken(final String fcmToken) {
        this.fcmToken = fcmToken;
    }

    public String realmGet$guardianNumber() {
        return this.guardianNumber;
    }

    public void realmSet$guardianNumber(final String guardianNumber) {
        this.guardianNumber = guardianNumber;
    }

    public String realmGet$gym() {
        return this.gym;
    }

    public void realmSet$gym(final String gym) {
        this.gym = gym;
    }

    public String realmGet$home() {
        return this.home;
    }

    public void realmSet$home(final String home) {
        this.home = home;
    }

    public String realmGet$school() {
        return this.school;
    }

    public void realmSet$school(final String school) {
        this.school = school;
    }

    /**
     * Last of the raw accessors. A new persisted field needs its own realmGet$/realmSet$ pair here
     * and an annotated getter above.
     */
    public String realmGet$work() {
        return this.work;
    }

    public void realmSet$work(final String work) {
        this.work = work;
    }
}
