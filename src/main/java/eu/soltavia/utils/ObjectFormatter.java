/*
 * Builds a debug string such as "Point[x=1, y=2]" from a class's simple name, a ";"-separated list
 * of field names and values matched to them by index; an empty name list gives "Point[]".
 */
package eu.soltavia.utils;

public final class ObjectFormatter {

    public static String formatFields(Object[] fieldsValues, Class classObject,
                                      String rawFieldNames) {
        String[] fieldNames;
        if (rawFieldNames.length() == 0) fieldNames = new String[0];
        else fieldNames = rawFieldNames.split(";");
        StringBuilder builder = new StringBuilder();

        builder.append(classObject.getSimpleName());
        builder.append("[");
        for (int i = 0; i < fieldNames.length; i++) {
            builder.append(fieldNames[i]);
            builder.append("=");
            // fieldsValues needs at least as many entries as there are names; any extra values are
            // ignored.
            builder.append(fieldsValues[i]);
            if (i != fieldNames.length - 1) builder.append(", ");
        }
        builder.append("]");
        return builder.toString();
    }
}
