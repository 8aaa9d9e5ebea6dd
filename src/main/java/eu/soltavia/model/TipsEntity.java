/*
 * Holds one tip's id and whether it should still appear; TipsView matches stored entries by id and
 * saves a hidden copy when its tip is dismissed.
 */
package eu.soltavia.model;

import java.io.Serializable;

public class TipsEntity implements Serializable {

    private String id;
    private boolean shouldAppear = true;

    public TipsEntity(String id, boolean shouldAppear) {
        this.id = id;
        this.shouldAppear = shouldAppear;
    }

    public String getId() {
        return id;
    }

    public boolean isShouldAppear() {
        return shouldAppear;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setShouldAppear(boolean shouldAppear) {
        this.shouldAppear = shouldAppear;
    }

}
