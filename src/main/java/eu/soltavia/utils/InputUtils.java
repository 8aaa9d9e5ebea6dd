package eu.soltavia.utils;

import java.util.ArrayList;

public class InputUtils {

    /**
     * The position in all of each selected value, in the order of selected. A value missing from
     * all gives -1.
     */
    public static ArrayList<Integer> indicesOf(ArrayList<String> selected, ArrayList<String> all) {
        ArrayList<Integer> indices = new ArrayList<>();
        for (String value : selected) {
            indices.add(all.indexOf(value));
        }
        return indices;
    }
}
