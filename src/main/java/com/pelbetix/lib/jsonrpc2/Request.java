package com.pelbetix.lib.jsonrpc2;

import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a JSON-RPC2 Request
 */
public class Request
        extends Message {

    private final String method;
    private final Map<String, ?> namedArguments;

    /**
     * Constructs a new Request with a given id, method and the specified named parameters.
     * @param id the call id
     * @param method the remote method name
     * @param namedArguments the named parameters
     */
    Request(Integer id, String method, Map<String, ?> namedArguments) {
        super(id);

        this.method = method;
        // The map is not copied. It is read at first serialization, so changes before that appear
        // in the JSON and later ones never do.
        this.namedArguments = namedArguments;
    }

    String getMethod() {
        return method;
    }

    Map<String, ?> getNamedArguments() {
        // namedArguments must not be null. unmodifiableMap throws NullPointerException, which
        // toJSONObject does not catch.
        return Collections.unmodifiableMap(namedArguments);
    }

    @Override
    protected JSONObject assembleJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("jsonrpc", "2.0");
        json.put("method", getMethod());
        json.put("params", namedArgumentsToJSONObject(getNamedArguments()));
        json.put("id", id);
        return json;
    }

    private JSONObject namedArgumentsToJSONObject(Map<String, ?> namedArguments) {
        // JSONObject != Map
        return new JSONObject(namedArguments);
    }

}
