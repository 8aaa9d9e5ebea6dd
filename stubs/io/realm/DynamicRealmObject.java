// Stand-in for Realm Java's schema-level object: a map of field values.
package io.realm;

import java.util.HashMap;
import java.util.Map;

public class DynamicRealmObject {
    private final Map<String, Object> values = new HashMap<>();

    public void setBoolean(String fieldName, boolean value) {
        values.put(fieldName, value);
    }

    public void setDouble(String fieldName, double value) {
        values.put(fieldName, value);
    }

    public void setString(String fieldName, String value) {
        values.put(fieldName, value);
    }
}
