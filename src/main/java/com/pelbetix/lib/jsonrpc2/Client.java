package com.pelbetix.lib.jsonrpc2;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.pelbetix.R;
import com.pelbetix.api.ApiHelper;
import com.pelbetix.lib.std.IOUtils;
import com.pelbetix.lib.std.Objects;
import com.pelbetix.lib.std.Optional;
import com.pelbetix.lib.std.function.Function;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts JSON-RPC 2.0 calls to the endpoint. Transport and parse failures are retried, then turned
 * into error responses rather than thrown.
 */
public class Client {

    /**
     * CALL_ID_MISSING is substituted when a batch item has no id. getNewId only hands out positive
     * ids, so it never matches a request.
     */
    public final static Integer CLIENT_SIDE_ERROR_CODE = -1;
    public final static Integer CALL_ID_MISSING = -2;
    private final Context context;
    private final URL endpoint;
    private final static String REQUEST_CONTENT_TYPE = "application/json; charset=" + IOUtils.DEFAULT_CHARSET.name();

    private Integer autoincrement = 0;

    static {
        // Runs once on class load and sets the process-wide default, so every HttpURLConnection
        // keeps cookies, such as a session, between calls.
        CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);
    }

    public Client(Context context) throws MalformedURLException {
        this.context = Objects.requireNonNull(context);
        // The endpoint is read once. A later preference change needs a new Client.
        endpoint = ApiHelper.server(ApiHelper.apiPreferences(context));
    }

    /**
     * Sends a single request to the server and returns the response
     * The response is virtually guaranteed to be free of any IOException during
     * sending or Exception during parsing; any of those errors is absorbed by
     * the response in order to never let those errors propagate.
     * @param request the Request to be sent. Must not be null
     * @return the response, or if an error occurred, an encapsulation of the error itself. Never null.
     */
    public Response send(final Request request) {
        // A serialization failure is the one error thrown to the caller rather than absorbed.
        Optional<String> requestData = request.toJSONString();
        if (!requestData.isPresent()) {
            throw new IllegalArgumentException("The request could not be transformed into a valid JSON string");
        }

        Log.d("JSON-RPC", "Sent: " + requestData.get() + " to: " + endpoint.toString());

        return loadResponse(request);
    }

    /**
     * Sends a BATCH of requests to the server and waits for response(s).
     * No error is virtually returned to anyone. If there is an error, the response
     * itself encapsulates the error.
     * @param requests must not be null.
     * @return a Batch of Response(s), possibly encapsulating error(s). Never null.
     */
    public Batch<Response> send(Request... requests) {
        // Requests sharing an id collapse to the last one, and only that one is sent.
        Batch<Request> requestBatch = new Batch<Request>(requests);
        Optional<String> requestData = requestBatch.toJSONString();
        if (!requestData.isPresent()) {
            throw new IllegalArgumentException("The request could not be transformed into a valid JSON string");
        }

        Log.d("JSON-RPC", "Sent: " + requestData.get() + " to: " + endpoint.toString());

        return loadResponse(requestBatch);

    }

    /**
     * Helper to combine requests and get a single batch of responses.
     * This allows you to discard the Optional(s) and just call
     * batch.getMessageById(requestId)
     * @param requests Possibly empty list of Optionals. Empty Optional(s) are ignored while
     *                 only Present ones result in actual JSON Request being sent.
     * @return a Batch of Response(s); empty if no request was present.
     */
    public final Batch<Response> send(final Optional<Request>... requests) {

        final List<Request> requestList = new ArrayList<Request>(requests.length);
        for (final Optional<Request> optionalRequest : requests) {
            if (optionalRequest.isPresent()) {
                requestList.add(optionalRequest.get());
            }
        }
        final Batch<Response> result;
        // With nothing present, an empty batch is returned without any network call.
        if (requestList.size() > 0) {
            final Request[] realRequests = new Request[requestList.size()];
            for (int i = 0; i < realRequests.length; ++i) {
                realRequests[i] = requestList.get(i);
            }
            result = send(realRequests);
        } else {
            result = new Batch<Response>();
        }

        return result;
    }

    public Request createRequest(String method, Map<String, ?> namedArguments) {
        // the id is assigned in an autoincrement fashion
        return new Request(getNewId(), method, namedArguments);
    }

    /* Utility methods */

    private Response loadResponse(Request request) {
        // 25 retries means up to 26 attempts with 500 ms sleeps between them. This blocks the
        // caller for minutes in the worst case, so it must run off the main thread.
        return loadResponse(request, 25);
    }

    private Response loadResponse(Request request, int countdown) {
        Response response = null;
        HttpURLConnection responseConnection = null;

        try {
            responseConnection = executeRequest(request);
            // A non-200 status or a Content-Type other than exactly application/json (case
            // ignored) is raised as an IOException, so it is retried like a network failure. A
            // type with parameters such as a charset does not match.
            if (responseConnectionIsJson(responseConnection)) {
                String jsonString = IOUtils.toString(responseConnection.getInputStream());
                JSONObject jsonResponse = new JSONObject(jsonString);
                Log.d("JSON-RPC", "Received: " + jsonResponse.toString());
                // The id comes from the request, not from the response body.
                response = new Response(request.getId(), jsonResponse);
            } else {
                throw createNonJSONResponseException(responseConnection);
            }

        } catch (final UnsupportedEncodingException e) {
            // UnsupportedEncodingException is a subclass of IOException and must be caught before
            // it. It is rethrown and never retried.
            Log.wtf("JSON-RPC", "Could not use UTF-8 as request encoding", e);
            Log.e("JSON-RPC", e.getClass().getName() + ": " + e.getMessage());
            throw new UnsupportedOperationException("Could not use UTF-8 as encoding", e);
        } catch (final JSONException e) {
            Log.e("JSON-RPC", "Error parsing or handling response JSON: " + e.getMessage(), e);
            Log.e("JSON-RPC", e.getClass().getName() + ": " + e.getMessage());
            // The retry is recursive, and its depth is bounded by countdown.
            if (countdown > 0) {
                SystemClock.sleep(500);
                response = loadResponse(request, countdown - 1);
            } else {
                response = createClientErrorResponse(request.getId(), e);
            }
        } catch (final IOException e) {
            Log.e("JSON-RPC", "Error handling request: " + e.getMessage(), e);
            Log.e("JSON-RPC", e.getClass().getName() + ": " + e.getMessage());
            if (countdown > 0) {
                SystemClock.sleep(500);
                response = loadResponse(request, countdown - 1);
            } else {
                response = createClientErrorResponse(request.getId(), e);
            }
        } finally {
            if (responseConnection != null) {
                // This runs only after any nested retry returns, so each attempt's connection
                // stays open until the retry chain unwinds.
                responseConnection.disconnect();
            }
        }
        return response;
    }

    private Batch<Response> loadResponse(Batch<Request> requests) {
        // default retry countdown
        return loadResponse(requests, 25);
    }

    private Batch<Response> loadResponse(Batch<Request> requests, int countdown) {
        Batch<Response> batch = null;
        HttpURLConnection responseConnection = null;

        try {
            responseConnection = executeRequest(requests);
            if (responseConnectionIsJson(responseConnection)) {
                String jsonString = IOUtils.toString(responseConnection.getInputStream());
                JSONArray jsonResponse = new JSONArray(jsonString);
                Log.d("JSON-RPC", "Received: " + jsonResponse.toString());
                batch = arrayToResponseBatch(requests, jsonResponse);
            } else {
                throw createNonJSONResponseException(responseConnection);
            }

        } catch (final UnsupportedEncodingException e) {
            Log.wtf("JSON-RPC", "Could not use UTF-8 as request encoding", e);
            throw new UnsupportedOperationException("Could not use UTF-8 as encoding", e);
        } catch (final JSONException e) {
            Log.e("JSON-RPC", "Error parsing or handling response JSON", e);
            if (countdown > 0) {
                SystemClock.sleep(500);
                batch = loadResponse(requests, countdown - 1);
            } else {
                // Every request in the batch gets the same error.
                batch = createClientErrorResponses(requests, e);
            }
        } catch (final IOException e) {
            Log.e("JSON-RPC", "Error handling request", e);
            if (countdown > 0) {
                SystemClock.sleep(500);
                batch = loadResponse(requests, countdown - 1);
            } else {
                batch = createClientErrorResponses(requests, e);
            }
        } finally {
            if (responseConnection != null) {
                responseConnection.disconnect();
            }
        }
        return batch;
    }

    private IOException createNonJSONResponseException(HttpURLConnection responseConnection) {
        // hook localized error message
        return new IOException("Unexpected response from server") {
            @Override
            public String getLocalizedMessage() {
                return context.getResources().getString(R.string.error_unexpected_response);
            }
        };
    }

    private Batch<Response> arrayToResponseBatch(final Batch<Request> requests, final JSONArray jsonResponse) {
        // we EXPECT that each request has a response, hence we initialize the array with exact size
        final Response[] responses = new Response[requests.getMessagesCount()];
        int i = 0;
        for (final Request request : requests.getMessages()) {
            final Optional<JSONObject> response = findResponseToBatchRequest(request, jsonResponse);
            responses[i] = response.map(new Function<JSONObject, Response>() {
                @Override
                public Response apply(JSONObject jsonObject) {
                    return new Response(request.getId(), jsonObject);
                }
            }).orElse(createClientErrorResponse(request.getId(), new RuntimeException("Could not find response for request id " + request.getId())));
            ++i;
        }

        return new Batch<Response>(responses);
    }

    private Optional<JSONObject> findResponseToBatchRequest(final Request request, final JSONArray jsonArray) {
        // The response array might have any number of items with a wrong id that does not match with the request.
        // It might not even have the declared id in the response (then it is treated as -2).
        // Thus we need to explicitly search for the response that corresponds to the requests
        // leaving any other response in peace.
        final int jsonArrayLength = jsonArray.length();
        for (int i = 0; i < jsonArrayLength; ++i) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            if (jsonObject != null) {
                // optInt also accepts a numeric string id. The first matching item wins, and later
                // duplicates are ignored.
                Integer id = jsonObject.optInt("id", CALL_ID_MISSING);
                if (id.equals(request.getId())) {
                    return Optional.of(jsonObject);
                }
            }
        }
        return Optional.empty();
    }

    private boolean responseConnectionIsJson(HttpURLConnection responseConnection) throws IOException {
        return (responseConnection != null &&
                responseConnection.getResponseCode() == HttpURLConnection.HTTP_OK &&
                responseConnection.getContentType() != null &&
                responseConnection.getContentType().equalsIgnoreCase("application/json"));
    }

    private HttpURLConnection executeRequest(JSONSerializable requests) throws IOException {
        // Callers have already checked presence. Batch and Message cache their JSON, so this is
        // the same string.
        String requestDataString = requests.toJSONString().get();
        HttpURLConnection connection = (HttpURLConnection) endpoint.openConnection();
        connection.setDoOutput(true);
        // The length must be in bytes, not chars: in a multi-byte charset one character can take
        // several bytes. A mismatch makes the write fail.
        connection.setFixedLengthStreamingMode(getRequestDataLength(requestDataString));
        connection.setRequestProperty("User-Agent", "PelbetixAndroidClient/2.0.35");
        connection.setRequestProperty("Content-Type", REQUEST_CONTENT_TYPE);
        connection.setRequestProperty("Accept", "application/json;q=1.0");
        connection.setRequestProperty("Accept-Charset", IOUtils.DEFAULT_CHARSET.name());
        // Connect and read timeouts are in milliseconds.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.connect();
        // The body is written after connect(). Reading the response code later completes the
        // exchange.
        IOUtils.toStream(requestDataString, connection.getOutputStream());

        return connection;
    }

    private int getRequestDataLength(String requestDataString) {
        // returns the length of the POST request
        // the length is calculated in bytes using the request charset
        return requestDataString.getBytes(IOUtils.DEFAULT_CHARSET).length;
    }

    private Response createClientErrorResponse(Integer id, Exception e) {
        // { "error": { "code": "-1", "message": <localized message of e> } }
        final Map<String, JSONObject> error = new HashMap<>( 1 );
        final Map<String, String> data = new HashMap<>( 2 );
        data.put("code", CLIENT_SIDE_ERROR_CODE.toString());
        data.put("message", getExceptionLocalizedMessage(e));
        error.put("error", new JSONObject(data));
        final JSONObject jsonErrorObject = new JSONObject(error);
        // The original exception is kept alongside the synthetic error JSON.
        return new Response(id, jsonErrorObject, e);
    }

    private String getExceptionLocalizedMessage(Throwable exception) {
        // Unknown-host and timeout errors get app strings. Others use their own localized message,
        // which may be null.
        return exception instanceof UnknownHostException ? context.getResources().getString(R.string.error_unknown_host) :
                exception instanceof SocketTimeoutException ? context.getResources().getString(R.string.error_socket_timeout) :
                        exception.getLocalizedMessage();
    }

    private Batch<Response> createClientErrorResponses(Batch<Request> requests, Exception e) {
        final Response[] responses = new Response[requests.getMessagesCount()];
        int i = 0;
        for (Request request: requests.getMessages()) {
            responses[i] = createClientErrorResponse(request.getId(), e);
            ++i;
        }
        return new Batch<Response>(responses);
    }

    private int getNewId() {
        // Ids start at 1 and wrap from MAX_VALUE back to 1, skipping 0 and negatives, so they
        // never equal CLIENT_SIDE_ERROR_CODE or CALL_ID_MISSING.
        if (autoincrement.equals(Integer.MAX_VALUE)) {
            autoincrement = 1;
        } else {
            autoincrement = autoincrement + 1;
        }
        return autoincrement;
    }


}
