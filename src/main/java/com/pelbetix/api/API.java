/*
 * Builds JSON-RPC calls for the backend and holds the one shared Client that sends them. Each
 * nested resource class has static factories that fill a HashMap with named arguments and wrap it,
 * with a dotted method name such as "order.getOrder", in an immutable Call. Most factories start
 * the map with the auth token from createArgs. A Call sends nothing by itself: createRequest hands
 * its method and arguments to a Client. That Client is typically the one from getSharedClient,
 * which is created lazily from a Context and can be replaced or cleared through setSharedClient
 * and resetSharedClient.
 */
package com.pelbetix.api;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.pelbetix.lib.jsonrpc2.Client;
import com.pelbetix.lib.jsonrpc2.Request;
import com.pelbetix.lib.std.Optional;
import com.pelbetix.lib.std.Pair;

import java.net.MalformedURLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton server interface gateway.
 */
public class API {
  /**
   * Shared connection to backend JSONRPC server.
   */
  private static Client client = null;

  /**
   * Sets passed client as shared instance.
   *
   * @param newClient replacement for shared client instance
   */
  public static void setSharedClient(Client newClient) {
    // Replaces the shared client for every later getSharedClient caller; passing null makes the
    // next getSharedClient build a fresh one.
    client = newClient;
  }

  /*
   * Returns the shared client instance, creating it if it does not exist yet.
   * @param ctx context necessary for client creation.
   */
  public static Client getSharedClient(Context ctx) {
    // The client is built only when the field is null: on the first call, or after
    // resetSharedClient or setSharedClient(null) cleared it.
    if (client == null) {
      try {
        setSharedClient(new Client(ctx));
      } catch (MalformedURLException exception) {
        // On a malformed URL the failure is logged and the field stays null, so this call returns
        // null and the next call tries to build the client again.
        Log.wtf("API", exception);
      }
    }
    return client;
  }

  public static void resetSharedClient() {
    // Dropping the reference means the next getSharedClient builds a new Client from whatever
    // Context it is given.
    client = null;
  }

  /**
   * Creates proper arguments map for api action
   * @example
   * createArgs("token", 1) -> Map("token": "token")
   * @param token Auth token
   * @param size Size of arguments map
   * @return Map<String,Object> of setted arguments
   */
  private static Map<String,Object> createArgs(String token, int size) {
    // The token takes one of the size slots, so callers pass the count of their own arguments plus
    // one; getOrder, for example, passes 2 for token and orderId.
    Map<String,Object> args = createArgs(size);
    args.put("token", token);
    return args;
  }

  private static Map<String,Object> createArgs(int size) {
    // Load factor 1.0 lets the map fill its whole table before resizing; HashMap rounds the
    // capacity up to a power of two, so size 3 gives a table of 4 and size 2 a table of 2.
    return new HashMap<String,Object>(size, 1.0f);
  }

  /**
   * User resource interface.
   */
  public static class User {
  }

  /**
   * Session resource interface.
   */
  public static class Sign {
    /**
     * Every factory here only returns a Call; nothing reaches the server until the Call is turned
     * into a Request and executed.
     */
    public static Call extendToken(String token) {
      return new Call("sign.extendToken", createArgs(token, 1));
    }

    public static Call in(String email,
                          String password,
                          String devicePushToken,
                          String appVersionInfo) {
      // Sign-in is the one Sign call without a token, so the map starts empty and carries only the
      // credentials and device details.
      Map<String,Object> args = createArgs(3);
      args.put("email", email);
      args.put("password", password);
      args.put("devicePushToken", devicePushToken);
      args.put("appVersionInfo", appVersionInfo);
      return new Call("sign.in", args);
    }

    public static Call out(String token) {
      return new Call("sign.out", createArgs(token, 1));
    }

    public static Call unblockFromQueues(String token) {
      return new Call("sign.unblockFromQueues", createArgs(token, 1));
    }
  }

  /**
   * Sector resource interface.
   */
  public static class Sector {
    public static Call activatePreferredChoice(String token) {
      return new Call("sector.activatePreferredChoice", createArgs(token, 1));
    }

    public static Call getAllSectors(String token) {
      return new Call("sector.getAllSectors", createArgs(token, 1));
    }

    public static Call getNeighborSectorInfo(String token, Long sectorId) {
      Map<String,Object> args = createArgs(token, 2);
      args.put("sectorId", sectorId);
      return new Call("sector.getNeighborSectorInfo", args);
    }

    public static Call getSectorInfo(String token, Long sectorId) {
      Map<String,Object> args = createArgs(token, 2);
      args.put("sectorId", sectorId);
      return new Call("sector.getSectorInfo", args);
    }
  }

  /**
   * Place resource interface.
   */
  public static class Place {
    /**
     * Coordinates are boxed Doubles, so a null longitude or latitude is stored as a null map value
     * rather than left out.
     */
    public static Call predictPlaces(String token,
                                     String input,
                                     Double longitude,
                                     Double latitude,
                                     String language) {
      Map<String,Object> args = createArgs(token, 5);
      args.put("input", input);
      args.put("longitude", longitude);
      args.put("latitude", latitude);
      args.put("language", language);
      return new Call("place.predictPlaces", args);
    }
  }

  /**
   * Order resource interface.
   */
  public static class Order {
    public static Call acceptOffer(String token, Long offerId) {
      // Accepting and rejecting share respondToOffer and differ only in the method name sent.
      return respondToOffer(token, offerId, "order.acceptOffer");
    }

    public static Call addRoute(String token, Long orderId,
                                Integer position,
                                String address) {
      Map<String,Object> args = createArgs(token, 4);
      args.put("orderId", orderId);
      args.put("position", position);
      args.put("address", address);
      return new Call("order.addRoute", args);
    }

    public static Call cancelOrder(String token,
                                   Long orderId,
                                   String type,
                                   String reason) {
      Map<String,Object> args = createArgs(token, 4);
      args.put("orderId", orderId);
      args.put("type", type);
      args.put("reason", reason);
      return new Call("order.cancelOrder", args);
    }

    public static Call changeOrderTargetAddress(String token, Long orderId, String address) {
      Map<String,Object> args = createArgs(token, 3);
      args.put("orderId", orderId);
      args.put("address", address);
      return new Call("order.changeOrderTargetAddress", args);
    }

    /**
     * The id collection is converted to an org.json JSONArray here, so the argument reaches the
     * client as a JSON array value rather than as a Java Collection.
     */
    public static Call checkOrders(String token, Collection<Long> orderIds) {
      Map<String,Object> args = createArgs(token, 2);
      JSONArray array = new JSONArray(orderIds);
      args.put("orderIds", array);
      return new Call("order.checkOrders", args);
    }

    public static Call closeOrder(String token,
                                  Long orderId,
                                  Double finalPrice,
                                  Double realDistance,
                                  Short paymentTypeId) {
      Map<String,Object> args = createArgs(token, 4);
      args.put("orderId", orderId);
      args.put("finalPrice", finalPrice);
      // The real distance goes out under the key "distance", not "realDistance".
      args.put("distance", realDistance);
      args.put("paymentTypeId", paymentTypeId);
      return new Call("order.closeOrder", args);
    }

    public static Call confirmOfferDelivery(String token, Long offerId) {
      Map<String,Object> args = createArgs(token, 2);
      args.put("offerId", offerId);
      return new Call("order.confirmOfferDelivery", args);
    }

    public static Call createOrderFromStreet(String token,
                                             String addressFrom,
                                             String addressTo) {
      Map<String,Object> args = createArgs(token, 3);
      args.put("addressFrom", addressFrom);
      args.put("addressTo", addressTo);
      return new Call("order.createOrderFromStreet", args);
    }

    /**
     * Overload for a known start position. addressFrom becomes a JSON object with "lat" and "lng"
     * taken from the Location, while the other overload sends it as plain text under the same
     * method name. A null Location throws NullPointerException at getLatitude.
     */
    public static Call createOrderFromStreet(String token,
                                             Location addressFromLoc,
                                             String addressTo) {
      Map<String,Object> args = createArgs(token, 3);
      Map<String,Double> addressFromPos = new HashMap<String,Double>(2);
      addressFromPos.put("lat", addressFromLoc.getLatitude());
      addressFromPos.put("lng", addressFromLoc.getLongitude());
      args.put("addressFrom", new JSONObject(addressFromPos));
      args.put("addressTo", addressTo);
      return new Call("order.createOrderFromStreet", args);
    }

    public static Call getMessages(String token, Long lastMessageId) {
      Map<String,Object> args = createArgs(token, 3);
      // orderId is always sent as the boolean false here; the caller supplies only lastMessageId.
      args.put("orderId", false);
      args.put("lastMessageId", lastMessageId);
      return new Call("order.getMessages", args);
    }

    public static Call getOffers(String token) {
      return new Call("order.getOffers", createArgs(token, 1));
    }

    public static Call getOrder(String token, Long orderId) {
      Map<String,Object> args = createArgs(token, 2);
      args.put("orderId", orderId);
      return new Call("order.getOrder", args);
    }

    public static Call getWonPublicOffer(String token) {
      return new Call("order.getWonPublicOffer", createArgs(token, 1));
    }

    public static Call logGPSArrival(String token,
                                     Long routeId,
                                     Boolean isAddressTo) {
      Map<String,Object> args = createArgs(token, 3);
      args.put("routeId", routeId);
      args.put("isAddressTo", isAddressTo);
      return new Call("order.logGPSArrival", args);
    }

    public static Call logPriceAndDistanceEntered(String token,
                                                  Long orderId,
                                                  Double finalPrice,
                                                  Double realDistance) {
      Map<String,Object> args = createArgs(token, 4);
      args.put("orderId", orderId);
      args.put("finalPrice", finalPrice);
      args.put("distance", realDistance);
      return new Call("order.logPriceAndDistanceEntered", args);
    }

    public static Call rejectOffer(String token, Long offerId) {
      return respondToOffer(token, offerId, "order.rejectOffer");
    }

    /**
     * Shared builder for offer responses: method is the full RPC name, for example
     * "order.acceptOffer", and the arguments are just the token and offerId.
     */
    private static Call respondToOffer(String token,
                                       Long offerId,
                                       String method) {
      Map<String,Object> args = createArgs(token, 2);
      args.put("offerId", offerId);
      return new Call(method, args);
    }

    public static Call sendMessage(String token,
                                   Long orderId, String text) {
      Map<String,Object> args = createArgs(token, 3);
      args.put("orderId", orderId);
      args.put("text", text);
      return new Call("order.sendMessage", args);
    }

    public static Call setRouteProperties(String token,
                                          Long routeId,
                                          Double distance,
                                          Long driveStartedDate,
                                          Long driveEndedDate) {
      Map<String,Object> args = createArgs(token, 5);
      args.put("routeId", routeId);
      args.put("distance", distance);
      args.put("driveStartedDate", driveStartedDate);
      args.put("driveEndedDate", driveEndedDate);
      return new Call("order.setRouteProperties", args);
    }

    public static Call getPreOrders(String token) {
      return new Call("order.getPreOrders", createArgs(token, 1));
    }

    public static Call setSubStatus(String token,
                                    Long orderId,
                                    SubStatus subStatus) {
      Map<String,Object> args = createArgs(token, 3);
      args.put("orderId", orderId);
      // The enum's wire string is sent, so AT_CUSTOMER becomes "at-customer"; a null subStatus
      // throws NullPointerException here before any Call is built.
      args.put("subStatus", subStatus.getSerialized());
      return new Call("order.setSubStatus", args);
    }


    /**
     * Route sub-states; each constant carries the hyphenated string that setSubStatus sends
     * through getSerialized.
     */
    public enum SubStatus {
      ON_THE_WAY("on-the-way"),
      AT_CUSTOMER("at-customer"),
      TO_THE_TARGET("to-the-target"),
      AT_TARGET("at-target");

      private final String serialized;

      SubStatus(String value) {
        this.serialized = value;
      }

      public String getSerialized() {
        return this.serialized;
      }
    }
  }

  /**
   * Message resource interface.
   */
  public static class Message {
    /**
     * Unlike Order.sendMessage this call carries no orderId; replyToMessageId is boxed, so a null
     * value is stored as-is.
     */
    public static Call sendMessage(String token,
                                   String messageText,
                                   Long replyToMessageId) {
      Map<String,Object> args = createArgs(token, 3);
      args.put("messageText", messageText);
      args.put("replyToMessageId", replyToMessageId);
      return new Call("message.sendMessage", args);
    }
  }

  /**
   * Error resource interface.
   */
  public static class Error {
    public static Call logError(String token, String error) {
      Map<String,Object> args = createArgs(token, 2);
      args.put("error", error);
      return new Call("error.logError", args);
    }
  }

  /**
   * Driver resource interface.
   */
  public static class Driver {
    public static Call getAvailableCars(String token) {
      return new Call("driver.getAvailableCars", createArgs(token, 1));
    }

    public static Call registerToCar(String token, Integer carId) {
      Map<String,Object> args = createArgs(token, 2);
      args.put("carId", carId);
      return new Call("driver.registerToCar", args);
    }
  }

  /**
   * Customer resource interface.
   */
  public static class Customer {
    public static Call getFixedTariffs(String token, Long customerId) {
      Map<String,Object> args = createArgs(token, 2);
      args.put("customerId", customerId);
      return new Call("customer.getFixedTariffs", args);
    }
  }

  /**
   * Car resource interface.
   */
  public static class Car {
    public static Call getPauseStatus(String token) {
      return new Call("car.getPauseStatus", createArgs(token, 1));
    }

    public static Call setPosition(String token,
                                   Double latitude,
                                   Double longitude) {
      Map<String,Object> args = createArgs(token, 3);
      args.put("latitude", latitude);
      args.put("longitude", longitude);
      return new Call("car.setPosition", args);
    }

    public static Call startPause(String token) {
      return new Call("car.startPause", createArgs(token, 1));
    }

    public static Call stopPause(String token) {
      return new Call("car.stopPause", createArgs(token, 1));
    }
  }

  /**
   * Bank interface.
   */
  public static class Bank {
    public static Call logTransaction(String token,
                                      Double amount,
                                      Integer currencyCode,
                                      String transactionType,
                                      String provider,
                                      String cardPAN,
                                      String cardExpiry,
                                      Long orderId,
                                      String paymentType,
                                      String userData) {

      Map<String,Object> args = createArgs(token, 3);
      args.put("amount", amount);
      args.put("currencyCode", currencyCode);
      args.put("transactionType", transactionType);
      args.put("provider", provider);
      args.put("cardPAN", cardPAN);
      args.put("cardExpiry", cardExpiry);
      args.put("orderId", orderId);
      // The caller's paymentType is not sent as given. It is mapped through getPaymentType and
      // falls back to "sell", so provider "ingenico" with "D" sends "refund", while any other
      // provider or code sends "sell".
      args.put("paymentType", getPaymentType(provider, paymentType).orElse("sell"));
      args.put("userData", userData);
      return new Call("bank.logTransaction", args);
    }

    /**
     * Maps a provider-specific code to the server's payment type; only "ingenico" with C, D or J
     * yields a value. A switch on a null String throws NullPointerException, so a null provider,
     * or a null code for "ingenico", fails here.
     */
    private static Optional<String> getPaymentType(String provider,
                                           String providerPaymentType) {
      switch (provider) {
        case "ingenico":
          switch (providerPaymentType) {
            case "C":
              return Optional.of("sell");
            case "D":
              return Optional.of("refund");
            case "J":
              return Optional.of("cancel");
            default: return Optional.empty();
          }
        default: return Optional.empty();
      }
    }
  }

  /**
   * Represents remote procedure interface.
   */
  public static class Call {
    /**
     * RPC data
     */
    private final Pair<String,Map<String,Object>> remoteCallData;

    /**
     * Package-private, so Calls are built only from within com.pelbetix.api. The argument map is
     * wrapped read-only, as a view over the map passed in, so getArgs callers cannot change it.
     */
    Call(String method, Map<String,Object> args) {
      this.remoteCallData = Pair.of(method, unmodifiableArgs(args));
    }

    public String getMethod() {
      return remoteCallData.getLeft();
    }

    public Map<String,Object> getArgs() {
      return remoteCallData.getRight();
    }

    /**
     * Collections.unmodifiableMap makes put or remove on the returned map throw
     * UnsupportedOperationException.
     */
    private static Map<String,Object> unmodifiableArgs(Map<String,Object> args) {
      return Collections.<String,Object>unmodifiableMap(args);
    }

    @Override
    public String toString() {
      // Prints the method and then the map, for example "sign.out({token=abc})"; key order follows
      // HashMap iteration, not insertion order.
      return String.format("%s(%s)", getMethod(), getArgs().toString());
    }

    /**
     * Creates JSONRPC request for this call with given client
     *
     * @param client client used to build the request
     *
     * @return request for this call
     */
    public Request createRequest(Client client) {
      // Building the Request is left to the given client, so one Call can produce requests for
      // different clients.
      return client.createRequest(getMethod(), getArgs());
    }
  }
}
