/*
 * Wraps an org.json object so typed reads return null, or a given default, when a key is absent or
 * JSON null. Numeric reads first take the value's string form, so an empty string counts as
 * missing while any other string is coerced by org.json.
 */
package com.pelbetix.lib.json;

import java.util.Iterator;

import org.json.JSONObject;

public class JSONObjectReader {

    private final JSONObject object;

    public JSONObjectReader(JSONObject object) {
        this.object = object;
    }

    public boolean has(String key) {
        return object != null && object.has(key) && !object.isNull(key);
    }

    public JSONObjectReader readObject(String key) {
        return !object.isNull(key) ? new JSONObjectReader(object.optJSONObject(key)) : null;
    }

    public JSONArrayReader readArray(String key) {
        return !object.isNull(key) ? new JSONArrayReader(object.optJSONArray(key)) : null;
    }

    public String[] readStringArray(String key) {
        // Stays null when the key is absent; a null element maps to null, so ["a",null] gives
        // {"a", null}.
        String[] strings = null;
        JSONArrayReader array = readArray(key);
        if (array != null) {
            strings = new String[array.size()];
            for (int i = 0; i < array.size(); i++) {
                strings[i] = array.readString(i);
            }
        }
        return strings;
    }

    public String readString(String key) {
        return !object.isNull(key) ? object.optString(key) : null;
    }

    public Short readShort(String key) {
        Short result = null;
        if (!object.isNull(key)) {
            String value = object.optString(key);
            if (!value.isEmpty()) {
                // The cast keeps only the low 16 bits, so 70000 becomes 4464.
                result = (short)object.optInt(key);
            }
        }
        return result;
    }

    public Integer readInt(String key) {
        Integer result = null;
        if (!object.isNull(key)) {
            String value = object.optString(key);
            if (!value.isEmpty()) {
                // A non-numeric string such as "abc" yields 0 here, not null.
                result = object.optInt(key);
            }
        }
        return result;
    }

    public Long readLong(String key) {
        Long result = null;
        if (!object.isNull(key)) {
            String value = object.optString(key);
            if (!value.isEmpty()) {
                result = object.optLong(key);
            }
        }
        return result;
    }

    public Long readLong(String key, Long def) {
        Long result = def;
        if (!object.isNull(key)) {
            String value = object.optString(key);
            if (!value.isEmpty()) {
                // Here a non-numeric string falls back to def through optLong, while "" returns
                // def without any parsing.
                result = object.optLong(key, def);
            }
        }
        return result;
    }

    public Boolean readBoolean(String key, Boolean def) {
        // optBoolean accepts a boolean or the strings "true"/"false" in any case; any other value
        // yields def.
        return !object.isNull(key) ? Boolean.valueOf(object.optBoolean(key, def)) : def;
    }

    public Double readDouble(String key) {
        return !object.isNull(key) ? object.optDouble(key) : null;
    }

    public boolean isNull() {
        return object == null;
    }

    public Iterator<String> keys() {
        // With no wrapped object, a fresh empty JSONObject supplies an empty iterator, so loops
        // over the keys run zero times.
        return object != null ? object.keys() : (new JSONObject().keys());
    }

    @Override
    public String toString() {
        return object != null ? object.toString() : super.toString();
    }
}
