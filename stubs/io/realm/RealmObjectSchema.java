// Stand-in for Realm Java's class schema: records field names and nullability; a recorded class holds no rows.
package io.realm;

import java.util.HashMap;
import java.util.Map;

public class RealmObjectSchema {
    // field name -> nullable
    private final Map<String, Boolean> fields = new HashMap<>();

    public interface Function {
        void apply(DynamicRealmObject object);
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        boolean nullable = !fieldType.isPrimitive();
        for (FieldAttribute attribute : attributes) {
            nullable &= attribute != FieldAttribute.PRIMARY_KEY || fieldType != String.class;
        }
        fields.put(fieldName, nullable);
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        fields.put(fieldName, false);
        return this;
    }

    public RealmObjectSchema removeField(String fieldName) {
        fields.remove(fieldName);
        return this;
    }

    public boolean isNullable(String fieldName) {
        return fields.get(fieldName);
    }

    public RealmObjectSchema setNullable(String fieldName, boolean nullable) {
        fields.put(fieldName, nullable);
        return this;
    }

    // the recorded class holds no objects, so there is nothing to apply the function to
    public RealmObjectSchema transform(Function function) {
        return this;
    }
}
