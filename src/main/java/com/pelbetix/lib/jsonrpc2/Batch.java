/*
 * Collects JSON-RPC messages keyed by call id in a sorted map, so iteration and the serialized
 * array both follow ascending id order. toJSONString maps over toJSONArray, which builds the array
 * from each message's own JSONObject only once and then caches it.
 */
package com.pelbetix.lib.jsonrpc2;

import com.pelbetix.lib.std.Optional;
import com.pelbetix.lib.std.function.Function;

import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents a Batch of JSON-RPC2 Requests or Responses
 * Batch guarantees that
 *  - Messages are ordered by their id, regardless of the order they were passed in.
 *  - There can be at most one request/response per call id.
 */
public class Batch <MessageType extends Message> implements JSONSerializable {

    /**
     * Null means not yet serialized; once set, it is reused by every later toJSONString call.
     */
    private Optional<JSONArray> jsonArray = null;
    private final SortedMap<Integer, MessageType> messageMap = new TreeMap<Integer, MessageType>();

    Batch(final MessageType... messages) {
        for (final MessageType message : messages) {
            // A later message with the same id replaces the earlier one, so ids 3, 1, 3 leave two
            // entries in the order 1, 3; ids must be non-null for the TreeMap's natural ordering.
            messageMap.put(message.getId(), message);
        }
    }

    public MessageType getMessageById(final Integer id) {
        return messageMap.get(id);
    }

    public Iterable<MessageType> getMessages() {
        // Returns a live view of the map's values in ascending id order.
        return messageMap.values();
    }

    public int getMessagesCount() {
        return messageMap.size();
    }

    @Override
    public Optional<String> toJSONString() {
        return toJSONArray().map(new Function<JSONArray, String>() {
            @Override
            public String apply(final JSONArray jsonArray) {
                return jsonArray.toString();
            }
        });
    }

    private Optional<JSONArray> toJSONArray() {
        if (jsonArray == null) {
            JSONArray json = assembleJSONArray();
            jsonArray = Optional.ofNullable(json);
        }
        return jsonArray;
    }

    private JSONArray assembleJSONArray() {
        JSONArray json = new JSONArray();
        for (MessageType message: messageMap.values()) {
            final Optional<JSONObject> messageObject = message.toJSONObject();
            if (!messageObject.isPresent()) {
                // If a message cannot be serialized, assembly stops with this exception before the
                // cache is set, so a later call tries again.
                throw new IllegalArgumentException(String.format("Could not serialize JSON of %s(id=%d)", message.getClass().getSimpleName(), message.getId()));
            }
            json.put(messageObject.get());
        }
        return json;
    }

}
