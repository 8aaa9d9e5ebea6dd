package eu.soltavia.utils;

import java.util.Date;

public class Reminder2 {
    private boolean active;
    private boolean enabled;
    private String label;
    private Date date;
    private int count;

    public Reminder2(String label, boolean enabled, Date date, boolean active) {
        this.label = label;
        this.enabled = enabled;
        this.date = date;
        this.active = active;
    }

    public String getLabel() {
        return label;
    }

    public Date getDate() {
        return date;
    }

    public int getCount() {
        return count;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
