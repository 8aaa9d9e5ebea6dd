/*
 * Value describing a partner: the partner's user id, long terms text, research name and researcher
 * name. There is no constructor or setter, so the fields are filled by Gson through the
 * SerializedName keys on them. equals, hashCode and toString all derive from fieldValues in the
 * same field order. Any field may be null, and two nulls at the same position compare equal.
 */
package eu.soltavia.utils;

import com.google.gson.annotations.SerializedName;

import records.ValueBase;

import java.util.Arrays;

public final class Partner extends ValueBase {

    @SerializedName(value = "partnersUserId")
    private String partnersUserId;
    @SerializedName(value = "longTerms")
    private String longTerms;
    @SerializedName(value = "researchName")
    private String researchName;
    @SerializedName(value = "researcherName")
    private String researcherName;

    private boolean isEqualTo(Object obj) {
        if (obj == null) {
            return false;
        }
        // An exact class match is required. The class is final, so a subclass instance can never
        // reach this point.
        if (Partner.class != obj.getClass()) {
            return false;
        }
        return Arrays.equals(fieldValues(), ((Partner) obj).fieldValues());
    }

    private Object[] fieldValues() {
        // The order here sets both the equality comparison and the hash input, so new fields must
        // be added here to count.
        return new Object[]{partnersUserId, longTerms, researchName, researcherName};
    }

    @SerializedName(value = "longTerms")
    public String getLongTerms() {
        return longTerms;
    }

    @SerializedName(value = "partnersUserId")
    public String getPartnersUserId() {
        return partnersUserId;
    }

    @SerializedName(value = "researchName")
    public String getResearchName() {
        return researchName;
    }

    @SerializedName(value = "researcherName")
    public String getResearcherName() {
        return researcherName;
    }

    @Override
    public final boolean equals(Object obj) {
        return isEqualTo(obj);
    }

    @Override
    public final int hashCode() {
        return HashHelper.hashKey(Partner.class, fieldValues());
    }

    @Override
    public final String toString() {
        return ObjectFormatter.formatFields(fieldValues(), Partner.class, "a;b;c;d");
    }

}
