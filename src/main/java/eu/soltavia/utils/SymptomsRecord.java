/*
 * Holds two lists that Gson reads from the "date" and "symptoms" JSON keys. The constructor starts
 * both empty. The getters return the stored lists themselves, so changes made through them change
 * the record, and the setters store whatever list they are given, including null.
 */
package eu.soltavia.utils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SymptomsRecord
{
    //
    // Instance Fields
    //
    @SerializedName("date")
    @Expose
    private ArrayList<Long> dates;

    @SerializedName("symptoms")
    @Expose
    private ArrayList<Integer> symptoms;

    //
    // Constructors/Initializers
    //
    public SymptomsRecord()
    {
        // Starts with empty lists, so a freshly built record never returns null before a setter or
        // Gson replaces them.
        dates = new ArrayList<>();
        symptoms = new ArrayList<>();
    }

    //
    // Properties
    //
    public ArrayList<Long> getDates()
    {
        return dates;
    }

    public ArrayList<Integer> getSymptoms()
    {
        return symptoms;
    }

    /**
     * Stores the given reference without copying it.
     */
    public void setDates(ArrayList<Long> dates)
    {
        this.dates = dates;
    }

    public void setSymptoms(ArrayList<Integer> symptoms)
    {
        this.symptoms = symptoms;
    }
}
