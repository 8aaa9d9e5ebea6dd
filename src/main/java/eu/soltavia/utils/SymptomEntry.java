/*
 * Pairs a symptom with a selection flag that can be changed. The flag is a Boolean, so it can be
 * null as well as true or false.
 */
package eu.soltavia.utils;

public class SymptomEntry {
    private final Symptom symptom;
    private Boolean selected;

    public SymptomEntry(Symptom symptom, Boolean selected) {
        this.symptom = symptom;
        this.selected = selected;
    }

    public Symptom getSymptom() {
        return this.symptom;
    }

    public Boolean getSelected() {
        return this.selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }
}
