/*
 * Converts configuration sections to and from JSON by reflection. toJson takes every public
 * non-static field that settings() finds, including inherited ones, and turns nested sections,
 * lists, maps and JSONObjects into JSON values. load reads the same names back and converts each
 * value by the field's declared type. copy chains the two through a fresh instance, so each
 * subclass needs an accessible no-argument constructor.
 */
package com.dorbefen.locationmanager.config.state;

import com.dorbefen.locationmanager.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A section of the configuration. Its public fields are the settings: they are written to and read
 * from JSON by name, so a section is stored, copied and reported without listing its fields again.
 */
public abstract class ConfigState {

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            for (Field f : settings()) {
                Object value = f.get(this);
                if (value instanceof ConfigState) {
                    // A nested section is serialized recursively, so it appears as an object under
                    // its field name.
                    value = ((ConfigState) value).toJson();
                } else if (value instanceof List) {
                    value = new JSONArray((List<?>) value);
                } else if (value instanceof Map) {
                    value = new JSONObject((Map<?, ?>) value);
                } else if (value instanceof JSONObject) {
                    // A JSONObject field is rebuilt from its text, so the result does not hold the
                    // live object.
                    value = new JSONObject(value.toString());
                }
                // Null is written as JSONObject.NULL because putting a plain null removes the key;
                // load then sets reference fields back to null.
                json.put(f.getName(), value == null ? JSONObject.NULL : value);
            }
        } catch (IllegalAccessException | JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * Sets each setting named in json; settings it does not name keep their value.
     */
    public void load(JSONObject json) {
        try {
            for (Field f : settings()) {
                if (!json.has(f.getName())) continue;
                Object value = json.get(f.getName());
                Class<?> type = f.getType();
                if (value == JSONObject.NULL) {
                    // A null sent for a primitive field is ignored, and the field keeps its
                    // current value.
                    if (!type.isPrimitive()) f.set(this, null);
                } else if (ConfigState.class.isAssignableFrom(type)) {
                    ((ConfigState) f.get(this)).load((JSONObject) value);
                } else if (type == boolean.class) {
                    // The typed getters convert compatible values; for example, getInt on 2.7
                    // yields 2 for an int field.
                    f.setBoolean(this, json.getBoolean(f.getName()));
                } else if (type == int.class) {
                    f.setInt(this, json.getInt(f.getName()));
                } else if (type == long.class) {
                    f.setLong(this, json.getLong(f.getName()));
                } else if (type == double.class) {
                    f.setDouble(this, json.getDouble(f.getName()));
                } else if (type == float.class) {
                    // A float is read as a double and then narrowed.
                    f.setFloat(this, (float) json.getDouble(f.getName()));
                } else if (type == String.class) {
                    f.set(this, json.getString(f.getName()));
                } else if (type == List.class) {
                    JSONArray array = (JSONArray) value;
                    List<Object> list = new ArrayList<>();
                    // Elements stay as raw JSON values, so an object inside the array is stored as
                    // a JSONObject.
                    for (int i = 0; i < array.length(); i++) list.add(array.get(i));
                    f.set(this, list);
                } else if (type == Map.class) {
                    f.set(this, new LinkedHashMap<>(Util.toMap((JSONObject) value)));
                } else if (type == JSONObject.class) {
                    // A field whose declared type matches no branch, such as one declared as
                    // ArrayList instead of List, is left unchanged.
                    f.set(this, new JSONObject(value.toString()));
                }
            }
        } catch (IllegalAccessException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A deep copy, for an editor to change without touching the committed section.
     */
    @SuppressWarnings("unchecked")
    public <T extends ConfigState> T copy() {
        try {
            // The new instance starts with its own field initializers, so its nested sections are
            // separate objects that load then fills in place.
            T copy = (T) getClass().getDeclaredConstructor().newInstance();
            copy.load(toJson());
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<Field> settings() {
        List<Field> fields = new ArrayList<>();
        for (Field f : getClass().getFields()) {
            // Static fields such as the PersistenceState constants are left out, so they are never
            // written or loaded.
            if (!Modifier.isStatic(f.getModifiers())) fields.add(f);
        }
        return fields;
    }
}
