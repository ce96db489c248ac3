package com.pelbetix.lib.jsonrpc2;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A basic implementation of a JSON-RPC v2.0 response.
 *
 */
public class Response extends Message {

    /**
     * Lazily computed flags; null means not computed yet. checkId may preset ok and accessDenied
     * before any getter runs.
     */
    private Boolean ok = null;
    private Boolean accessDenied = null;
    private Boolean notFound = null;

    private final JSONObject responseData;
    private final JSONObject result;
    private final JSONObject error;
    private final Exception attachedError;

    /**
     * Constructor. Builds a new Response instance from the provided
     * JSON response data.
     *
     * @param id    Response id
     * @param responseData  JSON object with response data
     * @param attachedError In case that response cannot be executed, you can attach exception here.
     */
    Response(Integer id, JSONObject responseData, Exception attachedError)  {
        super(id);
        this.responseData = responseData;
        // result and error must be read before checkResponseAndError, which validates them.
        result = fetchResult(responseData);
        error = fetchError(responseData);
        this.attachedError = attachedError;
        // Runs before checkResponseAndError, so an id mismatch is reported ahead of a malformed
        // body.
        checkId();
        checkResponseAndError();
    }

    Response(Integer id, JSONObject responseData)  {
        this(id, responseData, null);
    }

    /**
     * Call can be considered successful. State is "OK"
     */
    public boolean isOk() {
        // The state is compared ignoring case, and a missing state counts as "FAILURE", so a
        // result without a state is never OK.
        if (ok == null) {
            if (hasResult()) {
                ok = result.optString("state", "FAILURE").equalsIgnoreCase("OK");
            } else {
                ok = false;
            }
        }
        return ok;
    }

    /**
     * True if a valid result object is provided
     */
    public boolean hasResult() {
        return result != null;
    }

    /**
     * True if response is reported as error
     */
    public boolean isError() {
        return error != null;
    }

    /**
     * Access denied (ACCESS_DENIED).
     */
    public boolean isAccessDenied() {
        if (accessDenied == null) {
            if (result != null) {
                if (isOk()) {
                    accessDenied = false;
                } else {
                    accessDenied = result.optString("state", "FAILURE")
                            .equalsIgnoreCase("ACCESS_DENIED");
                    notFound = result.optString("state", "FAILURE").equalsIgnoreCase("NOT_FOUND");
                }
            } else {
                accessDenied = false;
            }
        }
        return accessDenied;
    }

    /**
     * Something is not found (NOT_FOUND).
     */
    public boolean isNotFound() {
        if (notFound == null) {
            if (result != null) {
                if (isOk()) {
                    notFound = false;
                } else {
                    notFound = result.optString("state", "FAILURE")
                            .equalsIgnoreCase("NOT_FOUND");
                    if (accessDenied == null) {
                        accessDenied = result.optString("state", "FAILURE")
                                .equalsIgnoreCase("ACCESS_DENIED");
                    }
                }
            } else {
                notFound = false;
            }
        }
        return notFound;
    }

    /**
     * Signals that this response holds IO error.
     *
     * @return True if error is set and the attached error is an IOException
     */
    public boolean isIOException() {
        // Needs both an error object in the response and an attached IOException; either one alone
        // gives false.
        return isError() && (getAttachedError() instanceof IOException);
    }

    /**
     * Gets the result of the response.
     */
    public JSONObject getResult() {
        return result;
    }

    /**
     * Gets the error if the response has error.
     */
    public JSONObject getError() {
        return error;
    }

    /**
     * Gets the attached error if the response has one.
     */
    public Exception getAttachedError() {
        return attachedError;
    }

    @Override
    protected JSONObject assembleJSONObject() throws JSONException {
        // The received data is returned unchanged, so serializing a response reproduces what was
        // parsed.
        return responseData;
    }

    private JSONObject fetchResult(JSONObject response) {
        return fetchResponseProperty(response, "result");
    }

    private JSONObject fetchError(JSONObject response) {
        return fetchResponseProperty(response, "error");
    }

    private JSONObject fetchResponseProperty(JSONObject response,
                                             String propertyName) {
        // optJSONObject gives null when the key is absent or its value is not an object, so a
        // non-object value counts as missing.
        return response.optJSONObject(propertyName);
    }

    private void checkId() {
        // An absent id falls back to Client.CALL_ID_MISSING. A mismatching id throws only when it
        // is zero or positive; a negative one marks the response not OK and not access denied.
        final Integer responseId = responseData.optInt("id", Client.CALL_ID_MISSING);
        if (!getId().equals(responseId)) {
            if (responseId  >= 0) {
                throw new IllegalArgumentException(
                        "Response id is different from request id");
            } else {
                this.ok = false;
                this.accessDenied = false;
            }
        }
    }

    private void checkResponseAndError() {
        // A valid response holds exactly one of result or error.
        if (this.result == null && this.error == null) {
            throw new IllegalArgumentException(
                    "Response has neither error nor result: "
                            + ((responseData != null) ? responseData.toString() : "null")
            );
        } else if (this.result != null && this.error != null) {
            throw new IllegalArgumentException(
                    "Response has both error and result: "
                            + ((responseData != null) ? responseData.toString() : "null")
            );
        }
    }
}
