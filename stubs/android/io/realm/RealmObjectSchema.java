// Stand-in for Realm: the real io.realm library can't load on the host JVM, so this in-memory
// version keeps only the members the app calls.
package io.realm;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The recorded fields of one stored class: name, nullability and primary key.
 */
public class RealmObjectSchema {

    private static class FieldInfo {
        boolean required;
        final boolean primaryKey;

        FieldInfo(boolean required, boolean primaryKey) {
            this.required = required;
            this.primaryKey = primaryKey;
        }
    }

    private final String className;
    private final Map<String, FieldInfo> fields = new LinkedHashMap<>();

    RealmObjectSchema(String className) {
        this.className = className;
    }

    /**
     * As in Realm, a primitive type (int, long, boolean, float) gives a non-nullable field; a
     * boxed type or String is nullable unless REQUIRED is given. A field name can be added once.
     */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        if (fields.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        }
        List<FieldAttribute> attributeList = Arrays.asList(attributes);
        boolean required = fieldType.isPrimitive() || attributeList.contains(FieldAttribute.REQUIRED);
        fields.put(fieldName, new FieldInfo(required,
                attributeList.contains(FieldAttribute.PRIMARY_KEY)));
        return this;
    }

    /**
     * As in Realm, the field must exist and must not already be in the asked state.
     */
    public RealmObjectSchema setRequired(String fieldName, boolean required) {
        FieldInfo field = field(fieldName);
        if (field.required == required) {
            throw new IllegalStateException("Field is already " + (required ? "required" : "nullable")
                    + ": " + fieldName);
        }
        field.required = required;
        return this;
    }

    public RealmObjectSchema setNullable(String fieldName, boolean nullable) {
        return setRequired(fieldName, !nullable);
    }

    public boolean hasField(String fieldName) {
        return fields.containsKey(fieldName);
    }

    public boolean isNullable(String fieldName) {
        return !field(fieldName).required;
    }

    /**
     * As in Realm, asking a class with no primary key throws.
     */
    public String getPrimaryKey() {
        for (Map.Entry<String, FieldInfo> entry : fields.entrySet()) {
            if (entry.getValue().primaryKey) {
                return entry.getKey();
            }
        }
        throw new IllegalStateException(className + " doesn't have a primary key.");
    }

    private FieldInfo field(String fieldName) {
        FieldInfo field = fields.get(fieldName);
        if (field == null) {
            throw new IllegalArgumentException("Field name doesn't exist on object '" + className + "': " + fieldName);
        }
        return field;
    }
}
