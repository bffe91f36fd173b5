// Stand-in for Realm: the real io.realm library can't load on the host JVM, so this in-memory
// version keeps only the members the app calls.
package io.realm;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The recorded fields of one stored class: name, type, nullability and primary key.
 */
public class RealmObjectSchema {

    private static class FieldInfo {
        final RealmFieldType type;
        boolean required;
        final boolean primaryKey;

        FieldInfo(RealmFieldType type, boolean required, boolean primaryKey) {
            this.type = type;
            this.required = required;
            this.primaryKey = primaryKey;
        }
    }

    private final String className;
    private final Map<String, FieldInfo> fields = new LinkedHashMap<>();

    RealmObjectSchema(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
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
        fields.put(fieldName, new FieldInfo(typeOf(fieldType), required,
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

    /**
     * The field names in the order they were added.
     */
    public Set<String> getFieldNames() {
        return Collections.unmodifiableSet(fields.keySet());
    }

    public RealmFieldType getFieldType(String fieldName) {
        return field(fieldName).type;
    }

    public boolean isRequired(String fieldName) {
        return field(fieldName).required;
    }

    public boolean isNullable(String fieldName) {
        return !field(fieldName).required;
    }

    public boolean hasPrimaryKey() {
        for (FieldInfo field : fields.values()) {
            if (field.primaryKey) {
                return true;
            }
        }
        return false;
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

    private static RealmFieldType typeOf(Class<?> fieldType) {
        if (fieldType == int.class || fieldType == Integer.class || fieldType == long.class || fieldType == Long.class) {
            return RealmFieldType.INTEGER;
        }
        if (fieldType == boolean.class || fieldType == Boolean.class) {
            return RealmFieldType.BOOLEAN;
        }
        if (fieldType == String.class) {
            return RealmFieldType.STRING;
        }
        if (fieldType == float.class || fieldType == Float.class) {
            return RealmFieldType.FLOAT;
        }
        throw new IllegalArgumentException("Realm doesn't support this field type: " + fieldType.getName());
    }
}
