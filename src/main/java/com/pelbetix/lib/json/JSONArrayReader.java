/*
 * Wraps an org.json array with index-based reads that return null, instead of throwing, for
 * entries that are out of range or JSON null.
 */
package com.pelbetix.lib.json;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONArrayReader {

    private final JSONArray array;

    public JSONArrayReader(JSONArray array) {
        this.array = array;
    }

    public JSONObjectReader readObject(int index) {
        // Unlike the other reads, this never returns null, so calls can be chained; an entry that
        // is not an object gives a reader whose isNull is true.
        return !array.isNull(index) ? new JSONObjectReader(array.optJSONObject(index)) : new JSONObjectReader(new JSONObject());
    }

    public JSONArrayReader readArray(int index) {
        return !array.isNull(index) ? new JSONArrayReader(array.optJSONArray(index)) : null;
    }

    public String readString(int index) {
        return !array.isNull(index) ? array.optString(index, null) : null;
    }

    public Long readLong(int index) {
        // A non-numeric entry comes back as 0 from optLong, not null.
        return !array.isNull(index) ? array.optLong(index) : null;
    }

    public int size() {
        return array != null ? array.length() : 0;
    }

    public boolean isNull() {
        return array == null;
    }

}
