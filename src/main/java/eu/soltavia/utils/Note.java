/*
 * Gson data model for one note entry: free text plus lists of dates, place ids, drug names,
 * symptom ids and irritant ids. Each field maps to the JSON key in its @SerializedName, and
 * @Expose marks every field for inclusion when Gson is set to require it. The lists start empty.
 * The getters return the stored lists themselves, so changes made through a getter alter the note.
 */
package eu.soltavia.utils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Note {

    @Expose
    @SerializedName("content")
    private String content;
    /**
     * When Gson builds the object through its no-argument constructor, keys missing from the JSON
     * leave these lists empty rather than null.
     */
    @Expose
    @SerializedName("date")
    private ArrayList<Long> date = new ArrayList<Long>();;
    @Expose
    @SerializedName("places")
    private ArrayList<Integer> places = new ArrayList<Integer>();;
    @Expose
    @SerializedName("drugs")
    private ArrayList<String> drugs = new ArrayList<String>();;
    @Expose
    @SerializedName("symptoms")
    private ArrayList<Integer> symptoms = new ArrayList<Integer>();;
    @Expose
    @SerializedName("irritants")
    private ArrayList<Integer> irritants = new ArrayList<Integer>();

    public String getContent() {
        return content;
    }

    public ArrayList<Long> getDate() {
        return date;
    }

    public ArrayList<String> getDrugs() {
        return drugs;
    }

    public ArrayList<Integer> getIrritants() {
        return irritants;
    }

    public ArrayList<Integer> getPlaces() {
        return places;
    }

    public ArrayList<Integer> getSymptoms() {
        return symptoms;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDate(ArrayList<Long> date) {
        this.date = date;
    }

    public void setDrugs(ArrayList<String> drugs) {
        this.drugs = drugs;
    }

    public void setIrritants(ArrayList<Integer> irritants) {
        this.irritants = irritants;
    }

    public void setPlaces(ArrayList<Integer> places) {
        this.places = places;
    }

    public void setSymptoms(ArrayList<Integer> symptoms) {
        this.symptoms = symptoms;
    }
}
