package com.pelbetix.lib.jsonrpc2;

import com.pelbetix.lib.std.Optional;
import com.pelbetix.lib.std.function.Function;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a JSON-RPC2 Request or Response.
 * A message is a serializable JSONObject (i.e. can be rendered as a string)
 * and has an "ID".
 */
public abstract class Message implements JSONSerializable {

    /**
     * Batch keys messages by this id in a TreeMap, where a null id throws NullPointerException.
     */
    final Integer id;
    /**
     * null marks "not yet built", which is distinct from the cached empty Optional that marks
     * failure.
     */
    private Optional<JSONObject> jsonObject = null;

    Message(final Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    @Override
    public Optional<String> toJSONString() {
        return toJSONObject().map(new Function<JSONObject, String>() {
            @Override
            public String apply(final JSONObject jsonObject) {
                return jsonObject.toString();
            }
        });
    }

    Optional<JSONObject> toJSONObject() {
        // The result is assembled once and cached; if assembling fails,
        // an empty Optional is cached instead of propagating the exception.
        if (jsonObject == null) {
            try {
                JSONObject json = assembleJSONObject();
                jsonObject = Optional.ofNullable(json);
            } catch (JSONException ex) {
                jsonObject = Optional.empty();
            }
        }
        return jsonObject;
    }

    /**
     * Throwing JSONException or returning null both give an empty Optional. Other exceptions
     * propagate.
     */
    protected abstract JSONObject assembleJSONObject() throws JSONException;
}
