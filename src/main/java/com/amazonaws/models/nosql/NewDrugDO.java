/*
 * Holds one medication record as a Realm object whose primary key is _drugId, and maps its numeric
 * codes to Android drawable and string resources. Every public getter and setter goes through a
 * realmGet$/realmSet$ pair, and the constructors and lookup methods also read and write through
 * those pairs. The three getResourceFor methods round the _package code to an int and switch on
 * it, each with its own fallback drawable. getTypeText matches the _type code exactly against
 * whole numbers. equals and hashCode are built from the same five fields, so their results agree.
 */
package com.amazonaws.models.nosql;

import android.content.Context;

import eu.soltavia.R;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

public class NewDrugDO extends RealmObject {

    private String _userId;

    @PrimaryKey
    private Integer _drugId;

    private String _name;

    /**
     * Numeric code read by getTypeText through exact Double equality, so only whole values from
     * 1.0 to 7.0 pick a distinct string.
     */
    private Double _type;

    /**
     * Numeric code that the three resource methods round to the nearest int before switching on
     * it, so 2.6 behaves like 3.
     */
    private Double _package;

    private Double _doses;

    private String _option;

    private String _substance;

    private String _company;

    /**
     * Set only by the int-based constructor or setDrugType. The other constructors leave it null.
     */
    private Double _drugType;

    /**
     * Only name, type, package, doses and option are compared. Ids, user, substance, company and
     * drug type are ignored, so two records with drug ids 1 and 2 but the same five values are
     * equal.
     */
    @Override
    public boolean equals(final Object drug) {
        if (!(drug instanceof NewDrugDO)) {
            return false;
        }
        NewDrugDO that = (NewDrugDO) drug;
        return same(realmGet$_name(), that.realmGet$_name()) &&
                same(realmGet$_type(), that.realmGet$_type()) &&
                same(realmGet$_package(), that.realmGet$_package()) &&
                same(realmGet$_doses(), that.realmGet$_doses()) &&
                same(realmGet$_option(), that.realmGet$_option());
    }

    /**
     * Combines the same five fields in the same order as equals, so equal objects get equal
     * hashes. With every field null the result is 0, because hash returns 0 for each and 31 * 0 +
     * 0 stays 0.
     */
    @Override
    public int hashCode() {
        int result = hash(realmGet$_name());
        result = 31 * result + hash(realmGet$_type());
        result = 31 * result + hash(realmGet$_package());
        result = 31 * result + hash(realmGet$_doses());
        result = 31 * result + hash(realmGet$_option());
        return result;
    }

    /**
     * Null-tolerant equality: two nulls match, a null and a non-null never do, and otherwise the
     * value's own equals decides.
     */
    private static boolean same(final Object a, final Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * A null field adds 0 to the running hash instead of throwing.
     */
    private static int hash(final Object o) {
        return o == null ? 0 : o.hashCode();
    }

    /**
     * Public accessors call realmGet$/realmSet$ rather than touching fields. For an object managed
     * by Realm the proxy subclass overrides those methods and serves the stored values, and
     * reading the field directly would bypass it.
     */
    public String getUserId() {
        return realmGet$_userId();
    }

    public void setUserId(final String _userId) {
        realmSet$_userId(_userId);
    }

    public Integer getDrugId() {
        return realmGet$_drugId();
    }

    public void setDrugId(Integer _drugId) {
        realmSet$_drugId(_drugId);
    }

    public String getName() {
        return realmGet$_name();
    }

    public void setName(final String _name) {
        realmSet$_name(_name);
    }

    public Double getType() {
        return realmGet$_type();
    }

    public void setType(final Double _type) {
        realmSet$_type(_type);
    }

    public Double getPackage() {
        return realmGet$_package();
    }

    public void setPackage(final Double _package) {
        realmSet$_package(_package);
    }

    public Double getDoses() {
        return realmGet$_doses();
    }

    public void setDoses(final Double _doses) {
        realmSet$_doses(_doses);
    }

    public String getOption() {
        return realmGet$_option();
    }

    public void setOption(final String _option) {
        realmSet$_option(_option);
    }
    public String getSubstance() {
        return realmGet$_substance();
    }
    public void setSubstance(final String _substance) {
        realmSet$_substance(_substance);
    }

    public String getCompany() {
        return realmGet$_company();
    }

    public void setCompany(final String _company) {
        realmSet$_company(_company);
    }
    public Double getDrugType() {
        return realmGet$_drugType();
    }
    public void setDrugType(Double _drugType) {
        realmSet$_drugType(_drugType);
    }
    public NewDrugDO() {
        // lets a Realm proxy subclass initialise itself
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Sets every column except _userId and _drugType, which stay null on a new unmanaged object.
     * Note that substance comes before company here, the reverse of the int-based constructor.
     */
    public NewDrugDO(Integer _drugId, String _name, Double _type, Double _package, Double _doses, String _option, String _substance, String _company) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$_drugId(_drugId);
        realmSet$_name(_name);
        realmSet$_type(_type);
        realmSet$_package(_package);
        realmSet$_doses(_doses);
        realmSet$_option(_option);
        realmSet$_substance(_substance);
        realmSet$_company(_company);
    }

    /**
     * Widens each int code to a Double, e.g. 3 becomes 3.0, and is the only constructor that sets
     * _drugType. Company and substance are both Strings and appear in swapped order compared with
     * the other constructor, so passing them the wrong way round still compiles.
     */
    public NewDrugDO(Integer _drugId, String _name, int _type, int _package, int _doses, String _option, int _drugType, String _company, String _substance) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$_drugId(_drugId);
        realmSet$_name(_name);
        realmSet$_type(Double.valueOf(_type));
        realmSet$_package(Double.valueOf(_package));
        realmSet$_doses(Double.valueOf(_doses));
        realmSet$_option(_option);
        realmSet$_substance(_substance);
        realmSet$_company(_company);
        realmSet$_drugType(Double.valueOf(_drugType));
    }
    /**
     * The package code is unboxed, so a null _package throws NullPointerException. Math.round
     * returns a long that is cast to int, so 15.4 gives 15 and the elipta image.
     */
    public int getResourceForDrugImage() {
        // This starting value never reaches the return, because the switch has a default and every
        // branch assigns.
        int resource = R.drawable.dysk_turq;
        switch ((int)Math.round(realmGet$_package())) {
            case 2: // inhalator ciśnieniowy mały
                resource = R.drawable.inhalator_maly_turq;
                break;
            case 15: // elipta
                resource = R.drawable.elipta_turq;
                break;
            case 3: // dysk
            case 16:// dysk
                resource = R.drawable.dysk_turq;
                break;
            case 4: // nebulizer
                resource = R.drawable.nebulizator_turq;
                break;
            case 9: // turbohaler
                resource = R.drawable.turbohaler_turq;
                break;
            case 10: // inhalator na tabletki
            case 11: // inhalator na tabletki
            case 14: // inhalator na tabletki
                resource = R.drawable.inhalator_tabletki_turq;
                break;
            case 12: // respimat
                resource = R.drawable.respimat_turq;
                break;
            case 13: // novolizer
            case 17: // novolizer
                resource = R.drawable.novolizer_turq;
                break;
            case 20: // tabletki
                resource = R.drawable.pills_turq;
                break;
            case 21: // syrop
                resource = R.drawable.syrop_turq;
                break;
            case 22: // krople
                resource = R.drawable.krople_turq;
                break;
            // Code 1 shares the default, so any code without its own case, such as 5 or 0, also
            // gets the large inhaler image.
            case 1: // inhalator ciśnieniowy
            default:
                resource = R.drawable.inhalator_duzy_turq;
                break;
        }
        return resource;
    }

    /**
     * This switch has no default, so code 2 and any code without a case, such as 1 or 18, return
     * ic_medication_1 unchanged.
     */
    public int getResourceForDrugIcon() {
        int resource = R.drawable.ic_medication_1;
        switch ((int)Math.round(realmGet$_package())) {
            case 2: // inhalator ciśnieniowy mały
                break;
            case 15: // elipta
                resource = R.drawable.ic_medication_3;
                break;
            case 3: // dysk
            case 16:// dysk
                resource = R.drawable.ic_medication_11;
                break;
            case 4: // nebulizer
                resource = R.drawable.ic_medication_2;
                break;
            case 9: // turbohaler
                resource = R.drawable.ic_medication_9;
                break;
            case 10: // inhalator na tabletki
            case 11: // inhalator na tabletki
            case 14: // inhalator na tabletki
                resource = R.drawable.ic_medication_5;
                break;
            case 12: // respimat
                resource = R.drawable.ic_medication_4;
                break;
            case 13: // novolizer
            case 17: // novolizer
                resource = R.drawable.ic_medication_7;
                break;
            case 20: // tabletki
                resource = R.drawable.ic_medication_10;
                break;
            case 21: // syrop
                resource = R.drawable.ic_medication_8;
                break;
            case 22: // krople
                resource = R.drawable.ic_medication_6;
                break;
        }
        return resource;
    }

    /**
     * Two fallbacks exist here: codes 1 and 5 to 8 break out early and keep
     * levelable_image_inhaler, while a code with no case, such as 18, reaches the default and gets
     * inhalator_duzy_blue.
     */
    public int getResourceForLevelableDrugImage() {
        int resource = R.drawable.levelable_image_inhaler;
        switch ((int)Math.round(realmGet$_package())) {
            case 1: // inhalator ciśnieniowy
            case 5: // zastrzyk
            case 6: // insulina
            case 7: // plaster
            case 8: // tubka
                break;
            case 2: // inhalator ciśnieniowy mały
                resource = R.drawable.levelable_image_small_inhaler;
                break;
            case 3: // dysk
            case 16:// dysk
                resource = R.drawable.levelable_image_diskus;
                break;
            case 4: // nebulizer
                resource = R.drawable.levelable_image_nebulizer;
                break;
            case 9: // turbohaler
                resource = R.drawable.levelable_image_turbohaler;
                break;
            case 10: // inhalator na tabletki
            case 11: // inhalator na tabletki
            case 14: // inhalator na tabletki
                resource = R.drawable.levelable_image_proszek;
                break;
            case 12: // respimat
                resource = R.drawable.levelable_image_respimat;
                break;
            case 13: // novolizer
            case 17: // novolizer
                resource = R.drawable.levelable_image_novolizer;
                break;
            case 15: // elipta
                resource = R.drawable.levelable_image_elipta;
                break;
            case 20: // tabletki
                resource = R.drawable.levelable_image_pills;
                break;
            case 21: // syrop
                resource = R.drawable.levelable_image_syrop;
                break;
            case 22: // krople
                resource = R.drawable.levelable_image_krople;
                break;
            default:
                resource = R.drawable.inhalator_duzy_blue;
                break;
        }
        return resource;
    }
    /**
     * Codes 1.0 to 7.0 map to drug_type_0 through drug_type_6, one index lower than the code. Any
     * other value, such as 2.5 or 0.0, falls back to drug_type_0 just like 1.0. A null _type
     * throws on the first equals call.
     */
    public String getTypeText(final Context context) {
        if (realmGet$_type().equals(1.0))
            return context.getString(R.string.drug_type_0);
        else if (realmGet$_type().equals(2.0))
            return context.getString(R.string.drug_type_1);
        else if (realmGet$_type().equals(3.0))
            return context.getString(R.string.drug_type_2);
        else if (realmGet$_type().equals(4.0))
            return context.getString(R.string.drug_type_3);
        else if (realmGet$_type().equals(5.0))
            return context.getString(R.string.drug_type_4);
        else if (realmGet$_type().equals(6.0))
            return context.getString(R.string.drug_type_5);
        else if (realmGet$_type().equals(7.0))
            return context.getString(R.string.drug_type_6);
        else return context.getString(R.string.drug_type_0);
    }

    /**
     * Raw field accessors that the rest of the class routes through. Realm's proxy subclass
     * replaces them when the object is managed, so their names have to keep matching the field
     * names.
     */
    public String realmGet$_userId() {
        return this._userId;
    }

    public void realmSet$_userId(final String _userId) {
        this._userId = _userId;
    }
    public Integer realmGet$_drugId() {
        return this._drugId;
    }

    public void realmSet$_drugId(Integer _drugId) {
        this._drugId = _drugId;
    }
    public String realmGet$_name() {
        return this._name;
    }

    public void realmSet$_name(final String _name) {
        this._name = _name;
    }

    public Double realmGet$_type() {
        return this._type;
    }

    public void realmSet$_type(final Double _type) {
        this._type = _type;
    }
    public Double realmGet$_package() {
        return this._package;
    }

    public void realmSet$_package(final Double _package) {
        this._package = _package;
    }
    public Double realmGet$_doses() {
        return this._doses;
    }

    public void realmSet$_doses(final Double _doses) {
        this._doses = _doses;
    }
    public String realmGet$_option() {
        return this._option;
    }

    public void realmSet$_option(final String _option) {
        this._option = _option;
    }
    /**
     * Reads the field without this., which has the same effect as the other accessors.
     */
    public String realmGet$_substance() {
        return _substance;
    }

    public void realmSet$_substance(String _substance) {
        this._substance = _substance;
    }
    public String realmGet$_company() {
        return this._company;
    }

    public void realmSet$_company(final String _company) {
        this._company = _company;
    }
    public Double realmGet$_drugType() {
        return _drugType;
    }

    public void realmSet$_drugType(Double _drugType) {
        this._drugType = _drugType;
    }
}
