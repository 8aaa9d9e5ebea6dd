/*
 * Serializable bean for one drug change: drug id, dosage, date, an integer action code and a
 * reminder hour and minute. Every field is a String, Double or int, so the whole object can go
 * through Java serialization, for example inside a Bundle or Intent extra.
 */
package eu.soltavia.entities;

import java.io.Serializable;

public class ChangeDrug implements Serializable {
    private String drugId;
    private Double dosage;
    private Double date;
    private int action;
    private int reminderHour;
    private int reminderMinute;

    /**
     * action is boxed in the signature but stored as an int, so passing null throws
     * NullPointerException; dosage and date stay nullable Doubles.
     */
    public ChangeDrug(String drugId, Double dosage, Double date, Integer action, int reminderHour, int reminderMinute) {
        this.drugId = drugId;
        this.dosage = dosage;
        this.date = date;
        this.action = action;
        this.reminderHour = reminderHour;
        this.reminderMinute = reminderMinute;
    }

    /**
     * Boxes the stored int, so the result is never null.
     */
    public Integer getAction() {
        return action;
    }

    public Double getDate() {
        return date;
    }

    public Double getDosage() {
        return dosage;
    }

    public String getDrugId() {
        return drugId;
    }

    public int getReminderHour() {
        return reminderHour;
    }

    public int getReminderMinute() {
        return reminderMinute;
    }

    /**
     * Same unboxing as the constructor: a null argument throws NullPointerException.
     */
    public void setAction(Integer action) {
        this.action = action;
    }

    public void setDate(Double date) {
        this.date = date;
    }

    public void setDosage(Double dosage) {
        this.dosage = dosage;
    }

    public void setDrugId(String drugId) {
        this.drugId = drugId;
    }

    public void setReminderHour(int reminderHour) {
        this.reminderHour = reminderHour;
    }

    public void setReminderMinute(int reminderMinute) {
        this.reminderMinute = reminderMinute;
    }
}
