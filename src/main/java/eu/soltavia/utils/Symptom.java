/*
 * Holds a symptom's display name and numeric id, and maps the id to a drawable for its icon. The
 * icon lookup is a fixed table keyed by the id, with a fallback icon for ids it does not list.
 */
package eu.soltavia.utils;

import eu.soltavia.R;

public class Symptom {

    /**
     * Package-private and changeable through the setters, so the icon returned later follows the
     * current id.
     */
    String name;
    int id;

    public Symptom(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The switch is keyed on the id plus one, so id 0 hits case 1 and returns the wheezing icon.
     * Ids whose shifted value has no case keep the initial dizziness icon. For example, id 7 gives
     * 8, which has no case; the same goes for negative ids and for ids of 74 or above.
     */
    public int getResourceForSymptomIcon() {
        int resId = R.drawable.ic_symptoms_dizziness;
        // Every case label is one more than the id it matches: case 19 means id 18, and case 62
        // means id 61.
        switch (this.getId() + 1) {
            case 1:
            case 14:
            case 15:
                resId = R.drawable.ic_symptoms_wheezing;
                break;
            case 2:
            case 4:
                resId = R.drawable.ic_symptoms_cough;
                break;
            case 3:
            case 27:
                resId = R.drawable.ic_symptoms_chest;
                break;
            case 5:
            case 18:
            case 41:
            case 50:
            case 51:
            case 52:
                resId = R.drawable.ic_symptoms_headache;
                break;
            case 6:
            case 43:
            case 44:
            case 45:
            case 46:
            case 56:
            case 58:
            case 68:
                resId = R.drawable.ic_symptoms_fever;
                break;
            case 7:
            case 10:
            case 16:
            case 21:
            case 33:
            case 38:
            case 54:
                resId = R.drawable.ic_symptoms_leg;
                break;
            case 9:
            case 20:
            case 24:
            case 35:
            case 36:
            case 39:
            case 73:
                resId = R.drawable.ic_symptoms_hand;
                break;
            case 11:
            case 12:
            case 13:
            case 42:
                resId = R.drawable.ic_symptoms_heart;
                break;
            case 17:
            case 25:
            case 26:
            case 28:
            case 29:
            case 30:
                resId = R.drawable.ic_symptoms_diarrhea;
                break;
            case 19:
                resId = R.drawable.ic_symptoms_sorethroat;
                break;
            case 22:
            case 23:
            case 65:
                resId = R.drawable.ic_symptoms_feet;
                break;
            case 31:
            case 40:
            case 48:
            case 49:
                resId = R.drawable.ic_symptoms_blood;
                break;
            case 32:
            case 57:
            case 59:
            case 60:
                resId = R.drawable.ic_symptoms_sleepy;
                break;
            case 47:
            case 53:
            case 71:
            case 74:
                resId = R.drawable.ic_symptoms_runnnynose;
                break;
            case 61:
            case 64:
                resId = R.drawable.ic_symptoms_mouth;
                break;
            case 62:
                resId = R.drawable.ic_symptoms_ear;
                break;
            case 63:
            case 69:
            case 70:
            case 72:
                resId = R.drawable.ic_symptoms_eye;
                break;
            case 66:
            case 67:
                resId = R.drawable.ic_symptoms_spine;
                break;
        }
        return resId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
