/*
 * Holds a message text and date, with flags for whether it comes from the user and whether it is
 * an image. imageResId has no setter or constructor argument, so getImageResId always returns 0.
 */
package eu.soltavia.utils;

import java.util.Date;

public class Reminder2 {
    private boolean image;
    private boolean fromUser;
    private String text;
    private Date date;
    private int imageResId;

    public Reminder2(String text, boolean fromUser, Date date, boolean image) {
        this.text = text;
        this.fromUser = fromUser;
        this.date = date;
        this.image = image;
    }

    public String getText() {
        return text;
    }

    public Date getDate() {
        return date;
    }

    public int getImageResId() {
        return imageResId;
    }

    public boolean isImage() {
        return image;
    }

    public boolean isFromUser() {
        return fromUser;
    }
}
