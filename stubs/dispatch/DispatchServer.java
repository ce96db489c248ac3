/*
 * Stand-in for the taxi dispatch server, which can't be had here. It speaks the app's JSON-RPC 2.0
 * over HTTP (POST /api/json, single requests and batches) and serves GET /Pelbetix.apk. Its state
 * (drivers, cars, sectors, orders, offers, messages, ...) is loaded from a JSON data file and kept
 * in memory; every reply is computed from that state, which the calls update. Tests start it
 * in-process and read the recorded calls and the state; main() runs it on its own.
 */
package dispatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class DispatchServer {
    /** Order states after which an order is no longer live. */
    private static final Set<String> ENDED = Set.of("finished", "withdrawn", "canceled_by_customer",
            "canceled_by_dispatcher", "canceled_by_driver");
    private static final Set<String> SUB_STATUSES = Set.of("on-the-way", "at-customer", "to-the-target", "at-target");
    /** The methods that need a valid token (all of api/API.java but sign.in and error.logError). */
    private static final Set<String> METHODS = Set.of("sign.out", "sign.extendToken", "sign.unblockFromQueues",
            "sector.activatePreferredChoice", "sector.getAllSectors", "sector.getSectorInfo",
            "sector.getNeighborSectorInfo", "place.predictPlaces", "order.acceptOffer", "order.addRoute",
            "order.cancelOrder", "order.changeOrderTargetAddress", "order.checkOrders", "order.closeOrder",
            "order.confirmOfferDelivery", "order.createOrderFromStreet", "order.getMessages", "order.getOffers",
            "order.getOrder", "order.getWonPublicOffer", "order.logGPSArrival", "order.logPriceAndDistanceEntered",
            "order.rejectOffer", "order.sendMessage", "order.setRouteProperties", "order.getPreOrders",
            "order.setSubStatus", "message.sendMessage", "driver.getAvailableCars", "driver.registerToCar",
            "customer.getFixedTariffs", "car.getPauseStatus", "car.setPosition", "car.startPause", "car.stopPause",
            "bank.logTransaction");

    private final HttpServer http;
    private final JSONObject state;
    private final List<JSONObject> calls = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private long nextId;
    private File apk;

    private DispatchServer(int port, JSONObject data, File apk) throws IOException, JSONException {
        this.state = data;
        this.apk = apk;
        prepareState();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/json", this::handleApi);
        http.createContext("/Pelbetix.apk", this::handleApk);
        http.createContext("/", exchange -> send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8)));
        http.start();
    }

    public static DispatchServer start(int port, File dataFile) throws IOException {
        try {
            String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
            return start(port, new JSONObject(text));
        } catch (JSONException e) {
            throw new IOException("Bad data file " + dataFile, e);
        }
    }

    /** Starts with the given data object, which becomes the server's live state. */
    public static DispatchServer start(int port, JSONObject data) throws IOException {
        try {
            return new DispatchServer(port, data, null);
        } catch (JSONException e) {
            throw new IOException("Bad data", e);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: DispatchServer <port> <data.json> [Pelbetix.apk]");
            System.exit(2);
        }
        DispatchServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        if (args.length > 2) {
            server.setApk(new File(args[2]));
        }
        // The server's dispatcher thread keeps the process alive until it is killed.
        System.out.println("Dispatch stand-in listening on 127.0.0.1:" + server.port());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Every request so far, in arrival order: {"method": ..., "params": {...}}. */
    public synchronized List<JSONObject> calls() {
        return new ArrayList<>(calls);
    }

    public synchronized List<JSONObject> calls(String method) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject call : calls) {
            if (method.equals(call.optString("method"))) {
                result.add(call);
            }
        }
        return result;
    }

    /**
     * The whole live state: the data file's content plus "sessions", the sectors' "queue"s and the
     * logs "gpsArrivals", "enteredPrices", "transactions", "errors". Changes take effect at once.
     */
    public synchronized JSONObject state() {
        return state;
    }

    /** The live order object, or null. */
    public synchronized JSONObject order(long id) {
        return find("orders", "orderId", id);
    }

    /** The live car object (with "sectorId", "lat", "lng", "pause", "blocked", ...), or null. */
    public synchronized JSONObject car(long id) {
        return find("cars", "id", id);
    }

    /** Adds an order as the dispatch would; one with "assignedCarId" shows up in that car's newOrders. */
    public synchronized long addOrder(JSONObject order) throws JSONException {
        if (!order.has("orderId")) {
            order.put("orderId", nextId());
        }
        prepareOrder(order);
        state.getJSONArray("orders").put(order);
        return order.getLong("orderId");
    }

    /** Adds an offer ({"orderId", "carId" (absent = every car), "isPublic", ...}); returns its id. */
    public synchronized long addOffer(JSONObject offer) throws JSONException {
        if (!offer.has("id")) {
            offer.put("id", nextId());
        }
        state.getJSONArray("offers").put(offer);
        return offer.getLong("id");
    }

    /** Adds a message to a driver ("receiverUserId"; absent = every driver); returns its id. */
    public synchronized long addMessage(JSONObject message) throws JSONException {
        if (!message.has("id")) {
            message.put("id", nextId());
        }
        prepareMessage(message);
        state.getJSONArray("messages").put(message);
        return message.getLong("id");
    }

    /** Sets an order's status (e.g. "withdrawn", "canceled_by_customer"), as order.checkOrders will report it. */
    public synchronized void setOrderState(long id, String status) throws JSONException {
        JSONObject order = order(id);
        if (order == null) {
            throw new IllegalArgumentException("No order " + id);
        }
        order.put("status", status);
        JSONObject car = find("cars", "id", order.optLong("assignedCarId", -1));
        if (car != null) {
            updateQueue(car);
        }
    }

    /** The version code sent as data.vAndroid; null sends none. */
    public synchronized void setVAndroid(Integer versionCode) throws JSONException {
        if (versionCode == null) {
            state.remove("vAndroid");
        } else {
            state.put("vAndroid", versionCode);
        }
    }

    /** The file served as /Pelbetix.apk; null answers 404. */
    public synchronized void setApk(File file) {
        apk = file;
    }

    // ---- HTTP ----

    private void handleApi(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String reply;
            synchronized (this) {
                reply = answer(body);
            }
            send(exchange, 200, "application/json", reply.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handleApk(HttpExchange exchange) throws IOException {
        try (exchange) {
            File file;
            synchronized (this) {
                file = apk;
            }
            if (file == null || !file.isFile()) {
                send(exchange, 404, "text/plain", "No APK".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(file.toPath()));
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- JSON-RPC ----

    private String answer(String body) {
        Object parsed;
        try {
            parsed = new JSONTokener(body).nextValue();
        } catch (JSONException e) {
            return rpcError(JSONObject.NULL, -32700, "Parse error: " + e.getMessage()).toString();
        }
        if (parsed instanceof JSONArray requests && requests.length() > 0) {
            JSONArray replies = new JSONArray();
            for (int i = 0; i < requests.length(); i++) {
                replies.put(answerOne(requests.opt(i)));
            }
            return replies.toString();
        }
        return answerOne(parsed).toString();
    }

    private JSONObject answerOne(Object item) {
        if (!(item instanceof JSONObject request)) {
            return rpcError(JSONObject.NULL, -32600, "Invalid request");
        }
        Object id = request.has("id") ? request.opt("id") : JSONObject.NULL;
        String method = request.isNull("method") ? null : request.optString("method");
        JSONObject params = request.optJSONObject("params");
        if (params == null) {
            params = new JSONObject();
        }
        try {
            calls.add(new JSONObject().put("method", nul(method)).put("params", copy(params)));
            if (method == null) {
                return rpcError(id, -32600, "Invalid request: no method");
            }
            JSONObject result = call(method, params);
            if (result == null) {
                return rpcError(id, -32601, "Method not found: " + method);
            }
            JSONObject data = result.optJSONObject("data");
            if (data != null && !state.isNull("vAndroid")) {
                data.put("vAndroid", state.getInt("vAndroid"));
            }
            return new JSONObject().put("jsonrpc", "2.0").put("id", id).put("result", result);
        } catch (JSONException | RuntimeException e) {
            return rpcError(id, -32603, "Internal error: " + e);
        }
    }

    private static JSONObject rpcError(Object id, int code, String message) {
        try {
            return new JSONObject().put("jsonrpc", "2.0").put("id", id)
                    .put("error", new JSONObject().put("code", code).put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject ok(JSONObject data, String... messages) throws JSONException {
        return new JSONObject().put("state", "OK").put("data", data).put("messages", new JSONArray(List.of(messages)));
    }

    private static JSONObject fail(String state, String... messages) throws JSONException {
        return new JSONObject().put("state", state).put("messages", new JSONArray(List.of(messages)));
    }

    private JSONObject call(String method, JSONObject p) throws JSONException {
        if (method.equals("sign.in")) {
            return signIn(p);
        }
        if (method.equals("error.logError")) {
            // Crash reports are sent with the token "none" too, so this one takes any token.
            JSONObject session = session(p.optString("token"));
            log("errors", new JSONObject().put("userId", session == null ? JSONObject.NULL : session.get("userId"))
                    .put("error", nul(p.opt("error"))).put("at", now()));
            return ok(new JSONObject());
        }
        if (!METHODS.contains(method)) {
            return null;
        }
        JSONObject session = session(p.optString("token"));
        if (session == null) {
            return fail("ACCESS_DENIED", "Your session has expired, please sign in again");
        }
        switch (method) {
            case "sign.out":
                return signOut(p.optString("token"), session);
            case "sign.extendToken":
                session.put("expireAt", now() + tokenLifetime());
                return ok(new JSONObject().put("tokenExpireAt", session.getLong("expireAt")));
            case "driver.getAvailableCars":
                return availableCars(session);
            case "driver.registerToCar":
                return registerToCar(session, p.optLong("carId"));
            case "sector.getAllSectors":
                return allSectors();
            case "sector.getSectorInfo":
                return sectorInfo(p.optLong("sectorId"));
            case "sector.getNeighborSectorInfo":
                return neighborSectors(p.optLong("sectorId"));
            case "place.predictPlaces":
                return predictPlaces(p.optString("input"));
            case "order.getPreOrders":
                return preOrders();
            case "customer.getFixedTariffs":
                return fixedTariffs(p.optLong("customerId"));
            case "message.sendMessage": {
                long replyTo = p.optLong("replyToMessageId");
                JSONObject message = storeMessage(session, p.optString("messageText"), null,
                        replyTo > 0 ? replyTo : null);
                return message == null ? fail("ERROR", "The message is empty")
                        : ok(new JSONObject().put("lastMessageId", message.getLong("id")));
            }
            case "order.getMessages":
                return messages(session, p.optLong("lastMessageId"));
            default:
                break;
        }
        JSONObject car = boundCar(session);
        if (car == null) {
            return fail("ERROR", "You are not registered to a car");
        }
        switch (method) {
            case "sign.unblockFromQueues":
                car.put("blocked", false);
                updateQueue(car);
                return ok(new JSONObject());
            case "sector.activatePreferredChoice":
                return activatePreferredChoice(car);
            case "car.setPosition":
                return setPosition(session, car, p.optDouble("latitude"), p.optDouble("longitude"));
            case "car.getPauseStatus":
                return ok(new JSONObject().put("pauseStatus", paused(car)).put("pauseTimeLeft",
                        paused(car) ? car.getLong("pauseEndsAt") - now() : 0));
            case "car.startPause":
                return startPause(car);
            case "car.stopPause":
                if (!paused(car)) {
                    return fail("ERROR", "No pause is running");
                }
                car.put("pause", false);
                updateQueue(car);
                return ok(new JSONObject());
            case "order.checkOrders":
                return checkOrders(car, p.optJSONArray("orderIds"));
            case "order.getOffers":
                return offers(car);
            case "order.confirmOfferDelivery": {
                JSONObject offer = offerFor(car, p.optLong("offerId"));
                if (offer == null) {
                    return fail("NOT_FOUND", "The offer is no longer available");
                }
                offer.put("deliveredAt", now());
                return ok(new JSONObject());
            }
            case "order.acceptOffer":
                return acceptOffer(car, p.optLong("offerId"));
            case "order.rejectOffer": {
                JSONObject offer = offerFor(car, p.optLong("offerId"));
                if (offer == null) {
                    return fail("NOT_FOUND", "The offer is no longer available");
                }
                remove("offers", offer);
                return ok(new JSONObject());
            }
            case "order.getWonPublicOffer":
                return wonPublicOffer(car);
            case "order.createOrderFromStreet":
                return createOrderFromStreet(car, p.opt("addressFrom"), p.optString("addressTo"));
            case "bank.logTransaction":
                return logTransaction(car, p);
            case "order.setRouteProperties":
            case "order.logGPSArrival":
                return routeCall(car, method, p);
            default:
                return orderCall(session, car, method, p);
        }
    }

    // ---- sign and driver ----

    private JSONObject signIn(JSONObject p) throws JSONException {
        JSONObject driver = null;
        JSONArray drivers = state.getJSONArray("drivers");
        for (int i = 0; i < drivers.length(); i++) {
            JSONObject candidate = drivers.getJSONObject(i);
            if (candidate.optString("email").equalsIgnoreCase(p.optString("email").trim())
                    && candidate.optString("password").equals(p.optString("password"))) {
                driver = candidate;
            }
        }
        if (driver == null) {
            return fail("ERROR", "Wrong username or password");
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        long expireAt = now() + tokenLifetime();
        state.getJSONObject("sessions").put(token.toString(), new JSONObject()
                .put("userId", driver.getLong("userId")).put("expireAt", expireAt)
                .put("devicePushToken", nul(p.opt("devicePushToken"))).put("appVersionInfo", nul(p.opt("appVersionInfo"))));
        driver.put("devicePushToken", nul(p.opt("devicePushToken")));
        return ok(new JSONObject().put("token", token.toString()).put("userId", driver.getLong("userId"))
                .put("tokenExpireAt", expireAt).put("points", driver.optLong("points")));
    }

    private JSONObject signOut(String token, JSONObject session) throws JSONException {
        JSONObject car = boundCar(session);
        if (car != null) {
            car.remove("driverUserId");
            car.remove("sectorId");
            updateQueue(car);
        }
        state.getJSONObject("sessions").remove(token);
        return ok(new JSONObject());
    }

    private JSONObject availableCars(JSONObject session) throws JSONException {
        JSONArray cars = new JSONArray();
        JSONArray carIds = driver(session).optJSONArray("carIds");
        for (int i = 0; carIds != null && i < carIds.length(); i++) {
            JSONObject car = car(carIds.getLong(i));
            if (car != null && (!car.has("driverUserId") || car.getLong("driverUserId") == session.getLong("userId"))) {
                cars.put(new JSONObject().put("id", car.getLong("id")).put("code", car.optString("code"))
                        .put("brand", car.optString("brand")).put("model", car.optString("model")));
            }
        }
        return cars.length() == 0 ? ok(new JSONObject().put("availableCars", cars), "No car is available to you")
                : ok(new JSONObject().put("availableCars", cars));
    }

    private JSONObject registerToCar(JSONObject session, long carId) throws JSONException {
        JSONArray carIds = driver(session).optJSONArray("carIds");
        boolean allowed = false;
        for (int i = 0; carIds != null && i < carIds.length(); i++) {
            allowed |= carIds.getLong(i) == carId;
        }
        JSONObject car = car(carId);
        if (!allowed || car == null) {
            return fail("ERROR", "This car is not available to you");
        }
        if (car.has("driverUserId") && car.getLong("driverUserId") != session.getLong("userId")) {
            return fail("ERROR", "The car is used by another driver");
        }
        JSONObject previous = boundCar(session);
        if (previous != null && previous != car) {
            previous.remove("driverUserId");
            previous.remove("sectorId");
            updateQueue(previous);
        }
        car.put("driverUserId", session.getLong("userId"));
        session.put("carId", carId);
        return ok(new JSONObject());
    }

    // ---- sectors, places, pre-orders, tariffs ----

    private JSONObject allSectors() throws JSONException {
        JSONArray sectors = new JSONArray();
        JSONArray all = state.getJSONArray("sectors");
        for (int i = 0; i < all.length(); i++) {
            JSONObject sector = all.getJSONObject(i);
            sectors.put(new JSONObject().put("id", sector.getLong("id")).put("code", sector.optString("code"))
                    .put("name", nul(sector.opt("name"))));
        }
        return ok(new JSONObject().put("sectors", sectors));
    }

    private JSONObject sectorInfo(long sectorId) throws JSONException {
        JSONObject sector = find("sectors", "id", sectorId);
        if (sector == null) {
            return fail("NOT_FOUND", "No such sector");
        }
        JSONObject data = sectorCounts(sector)
                .put("defaultCarMaxCount", nul(sector.opt("defaultCarMaxCount")))
                .put("preferredChoiceAllowed", sector.optBoolean("preferredChoiceAllowed"))
                .put("orderProperties", nul(sector.opt("orderProperties")))
                .put("carMaxCountIntervals", sector.has("carMaxCountIntervals")
                        ? sector.get("carMaxCountIntervals") : new JSONArray());
        return ok(data);
    }

    private JSONObject neighborSectors(long sectorId) throws JSONException {
        JSONObject sector = find("sectors", "id", sectorId);
        if (sector == null) {
            return fail("NOT_FOUND", "No such sector");
        }
        JSONArray sectors = new JSONArray();
        JSONArray neighbors = sector.optJSONArray("neighbors");
        for (int i = 0; neighbors != null && i < neighbors.length(); i++) {
            JSONObject neighbor = find("sectors", "id", neighbors.getLong(i));
            if (neighbor != null) {
                sectors.put(sectorCounts(neighbor));
            }
        }
        return ok(new JSONObject().put("sectors", sectors));
    }

    /** The sector's identity and live counts, computed from the cars and orders. */
    private JSONObject sectorCounts(JSONObject sector) throws JSONException {
        long sectorId = sector.getLong("id");
        int signed = 0;
        int occupied = 0;
        int targeting = 0;
        JSONArray cars = state.getJSONArray("cars");
        for (int i = 0; i < cars.length(); i++) {
            JSONObject car = cars.getJSONObject(i);
            if (!car.has("driverUserId")) {
                continue;
            }
            if (car.optLong("sectorId", -1) == sectorId) {
                signed++;
                if (activeOrders(car) > 0) {
                    occupied++;
                }
            }
            if (targetsSector(car, sectorId)) {
                targeting++;
            }
        }
        int preOrders = 0;
        JSONArray all = state.getJSONArray("preOrders");
        for (int i = 0; i < all.length(); i++) {
            JSONObject preOrder = all.getJSONObject(i);
            long rideDate = preOrder.optLong("rideDate");
            if (preOrder.optString("sectorCode").equals(sector.optString("code"))
                    && rideDate >= now() && rideDate <= now() + 3600) {
                preOrders++;
            }
        }
        return new JSONObject().put("id", sectorId).put("code", sector.optString("code"))
                .put("name", nul(sector.opt("name"))).put("preOrderCountToOneHour", preOrders)
                .put("freeCarsCount", sector.getJSONArray("queue").length()).put("occupiedCarsCount", occupied)
                .put("targetingCarsToSectorCount", targeting).put("signedCars", signed);
    }

    /** Whether one of the car's live orders ends in the sector. */
    private boolean targetsSector(JSONObject car, long sectorId) throws JSONException {
        JSONArray orders = state.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (isLive(order) && order.optLong("assignedCarId", -1) == car.getLong("id")) {
                JSONArray routes = order.getJSONArray("routes");
                JSONObject last = routes.length() > 0 ? routes.getJSONObject(routes.length() - 1) : null;
                if (last != null && last.has("toLat") && last.has("toLng")) {
                    JSONObject target = nearestSector(last.getDouble("toLat"), last.getDouble("toLng"));
                    if (target != null && target.getLong("id") == sectorId) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private JSONObject predictPlaces(String input) throws JSONException {
        String typed = input.trim().toLowerCase(Locale.ROOT);
        JSONArray predictions = new JSONArray();
        JSONArray places = state.getJSONArray("places");
        for (int i = 0; i < places.length() && predictions.length() < 10; i++) {
            JSONObject place = places.getJSONObject(i);
            if (place.optString("description").toLowerCase(Locale.ROOT).contains(typed)) {
                predictions.put(copy(place));
            }
        }
        return ok(new JSONObject().put("predictions", predictions));
    }

    private JSONObject preOrders() throws JSONException {
        JSONArray preOrders = new JSONArray();
        JSONArray all = state.getJSONArray("preOrders");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optLong("rideDate") >= now()) {
                preOrders.put(copy(all.getJSONObject(i)));
            }
        }
        return ok(new JSONObject().put("preOrders", preOrders));
    }

    private JSONObject fixedTariffs(long customerId) throws JSONException {
        JSONObject customer = find("customers", "id", customerId);
        JSONArray tariffs = customer == null ? null : customer.optJSONArray("fixTariffs");
        if (tariffs == null || tariffs.length() == 0) {
            return fail("NOT_FOUND", "The customer has no fixed tariffs");
        }
        return ok(new JSONObject().put("fixTariffs", copy(tariffs)));
    }

    // ---- car ----

    private JSONObject setPosition(JSONObject session, JSONObject car, double lat, double lng) throws JSONException {
        car.put("lat", lat).put("lng", lng).put("positionAt", now());
        JSONObject sector = nearestSector(lat, lng);
        if (sector == null) {
            car.remove("sectorId");
        } else {
            car.put("sectorId", sector.getLong("id"));
        }
        updateQueue(car);
        JSONObject data = new JSONObject().put("tokenExpireAt", session.getLong("expireAt"));
        if (sector == null) {
            return ok(data);
        }
        JSONObject counts = sectorCounts(sector);
        data.put("sectorId", sector.getLong("id")).put("sectorCode", sector.optString("code"))
                .put("sectorName", sector.optString("name"))
                .put("preOrderCountToOneHour", counts.getInt("preOrderCountToOneHour"))
                .put("freeCarsCount", counts.getInt("freeCarsCount"))
                .put("occupiedCarsCount", counts.getInt("occupiedCarsCount"))
                .put("doesCarHavePreferredChoice", car.optBoolean("preferredChoice"));
        JSONArray queue = sector.getJSONArray("queue");
        int place = indexOf(queue, car.getLong("id"));
        if (place >= 0) {
            data.put("queuePosition", place + 1).put("queueLength", queue.length());
        } else {
            data.put("queueReasonDisallowed", new JSONArray().put(queueReason(car)));
        }
        return ok(data);
    }

    /** The sector whose centre is nearest, or null when none is within "sectorRadiusMeters" (if set). */
    private JSONObject nearestSector(double lat, double lng) throws JSONException {
        JSONObject nearest = null;
        double best = Double.MAX_VALUE;
        JSONArray sectors = state.getJSONArray("sectors");
        for (int i = 0; i < sectors.length(); i++) {
            JSONObject sector = sectors.getJSONObject(i);
            double distance = meters(lat, lng, sector.getDouble("lat"), sector.getDouble("lng"));
            if (distance < best) {
                best = distance;
                nearest = sector;
            }
        }
        return nearest != null && best <= state.optDouble("sectorRadiusMeters", Double.MAX_VALUE) ? nearest : null;
    }

    /** Why the car can't stand in its sector's queue, or null when it can. */
    private String queueReason(JSONObject car) throws JSONException {
        if (car.optBoolean("blocked")) {
            return "blocked-queue";
        }
        if (paused(car)) {
            return "car-paused";
        }
        if (activeOrders(car) > 0) {
            return "car-occupied";
        }
        return null;
    }

    /** Puts the car at the end of its sector's queue when it may stand there, and out of every other. */
    private void updateQueue(JSONObject car) throws JSONException {
        long carId = car.getLong("id");
        boolean queued = car.has("driverUserId") && car.has("sectorId") && queueReason(car) == null;
        JSONArray sectors = state.getJSONArray("sectors");
        for (int i = 0; i < sectors.length(); i++) {
            JSONObject sector = sectors.getJSONObject(i);
            JSONArray queue = sector.getJSONArray("queue");
            int place = indexOf(queue, carId);
            boolean here = queued && sector.getLong("id") == car.getLong("sectorId");
            if (place >= 0 && !here) {
                queue.remove(place);
            } else if (place < 0 && here) {
                queue.put(carId);
            }
        }
    }

    private boolean paused(JSONObject car) throws JSONException {
        if (car.optBoolean("pause") && car.optLong("pauseEndsAt", Long.MAX_VALUE) <= now()) {
            car.put("pause", false);
        }
        return car.optBoolean("pause");
    }

    private JSONObject startPause(JSONObject car) throws JSONException {
        if (!car.optBoolean("pauseAllowed", true)) {
            return fail("ERROR", "A pause is not allowed for this car now");
        }
        if (paused(car)) {
            return fail("ERROR", "The pause is already running");
        }
        car.put("pause", true).put("pauseEndsAt", now() + state.optLong("pauseMaxSeconds", 1800));
        updateQueue(car);
        return ok(new JSONObject());
    }

    private JSONObject activatePreferredChoice(JSONObject car) throws JSONException {
        if (car.optBoolean("preferredChoice")) {
            return fail("ERROR", "The preferred choice is already active");
        }
        if (car.has("possiblePreferredChoices")) {
            int left = car.getInt("possiblePreferredChoices");
            if (left <= 0) {
                return fail("ERROR", "You have no preferred choice left");
            }
            car.put("possiblePreferredChoices", left - 1);
        }
        car.put("preferredChoice", true);
        return ok(new JSONObject(), "The preferred choice is active");
    }

    // ---- orders and offers ----

    private JSONObject checkOrders(JSONObject car, JSONArray orderIds) throws JSONException {
        long carId = car.getLong("id");
        Set<Long> sent = new HashSet<>();
        JSONObject states = new JSONObject();
        for (int i = 0; orderIds != null && i < orderIds.length(); i++) {
            long id = orderIds.getLong(i);
            sent.add(id);
            JSONObject order = order(id);
            String status = order == null ? "not_found"
                    : order.optLong("assignedCarId", -1) != carId ? "withdrawn" : order.optString("status", "new");
            states.put(String.valueOf(id), status);
        }
        JSONArray newOrders = new JSONArray();
        JSONArray orders = state.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (isLive(order) && order.optLong("assignedCarId", -1) == carId && !sent.contains(order.getLong("orderId"))) {
                newOrders.put(order.getLong("orderId"));
            }
        }
        return ok(new JSONObject().put("orders", states).put("newOrders", newOrders)
                .put("activeOrdersCount", activeOrders(car)));
    }

    private JSONObject offers(JSONObject car) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray offers = state.getJSONArray("offers");
        for (int i = 0; i < offers.length(); i++) {
            JSONObject offer = offers.getJSONObject(i);
            if (!offer.has("expireAt")) {
                offer.put("expireAt", now() + state.optLong("offerTimeoutSeconds", 60));
            }
            JSONObject found = offerFor(car, offer.getLong("id"));
            if (found == null) {
                continue;
            }
            JSONObject order = order(offer.getLong("orderId"));
            JSONObject item = copy(offer);
            putIfAbsent(item, "customerName", order.opt("customerName"));
            putIfAbsent(item, "addressFrom", order.opt("addressFrom"));
            putIfAbsent(item, "addressTo", order.opt("addressTo"));
            putIfAbsent(item, "pickupAt", order.isNull("pickupAt") ? null : order.opt("pickupAt"));
            putIfAbsent(item, "timeSeconds", order.opt("timeSeconds"));
            putIfAbsent(item, "sectorStartCode", order.opt("startSectorCode"));
            putIfAbsent(item, "sectorStartName", order.opt("startSectorName"));
            if (!item.has("distance")) {
                boolean known = car.has("lat") && order.has("fromLat") && order.has("fromLng");
                item.put("distance", known ? Math.round(meters(car.getDouble("lat"), car.getDouble("lng"),
                        order.getDouble("fromLat"), order.getDouble("fromLng")) / 100) / 10.0 : 0.0);
            }
            result.put(item);
        }
        return ok(new JSONObject().put("offers", result));
    }

    /** The car's offer with that id, if it is still pending (not expired, order still live). */
    private JSONObject offerFor(JSONObject car, long offerId) throws JSONException {
        JSONObject offer = find("offers", "id", offerId);
        if (offer == null || (offer.has("carId") && offer.getLong("carId") != car.getLong("id"))) {
            return null;
        }
        JSONObject order = order(offer.getLong("orderId"));
        if (order == null || !isLive(order) || order.has("assignedCarId") && !order.isNull("assignedCarId")
                || offer.has("expireAt") && offer.getLong("expireAt") < now()) {
            return null;
        }
        return offer;
    }

    private JSONObject acceptOffer(JSONObject car, long offerId) throws JSONException {
        JSONObject offer = offerFor(car, offerId);
        if (offer == null) {
            return fail("NOT_FOUND", "The offer is no longer available");
        }
        JSONObject order = order(offer.getLong("orderId"));
        removeOffersOf(order.getLong("orderId"));
        if (offer.optBoolean("isPublic")) {
            // The first car to take a public offer wins it; the app then asks order.getWonPublicOffer.
            order.put("wonByCarId", car.getLong("id"));
            return ok(new JSONObject(), "You have taken the public offer");
        }
        assign(order, car);
        return ok(new JSONObject());
    }

    private JSONObject wonPublicOffer(JSONObject car) throws JSONException {
        JSONArray orders = state.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (isLive(order) && order.optLong("wonByCarId", -1) == car.getLong("id")) {
                order.remove("wonByCarId");
                assign(order, car);
                return orderReply(order);
            }
        }
        return ok(new JSONObject());
    }

    private void assign(JSONObject order, JSONObject car) throws JSONException {
        order.put("assignedCarId", car.getLong("id")).put("status", "accepted").put("isAcceptedByDriver", 1);
        car.put("preferredChoice", false);
        updateQueue(car);
    }

    private void removeOffersOf(long orderId) throws JSONException {
        JSONArray offers = state.getJSONArray("offers");
        for (int i = offers.length() - 1; i >= 0; i--) {
            if (offers.getJSONObject(i).getLong("orderId") == orderId) {
                offers.remove(i);
            }
        }
    }

    private JSONObject orderReply(JSONObject order) throws JSONException {
        JSONObject data = new JSONObject().put("order", copy(order));
        for (String key : List.of("withdrawTimeout", "withdrawMinimumDistance", "withdrawMinimumDistancePercent",
                "cancelAvailableInSec")) {
            data.put(key, order.has(key) ? order.getLong(key) : state.getLong(key));
        }
        return ok(data);
    }

    private JSONObject createOrderFromStreet(JSONObject car, Object from, String addressTo) throws JSONException {
        long id = nextId();
        JSONObject order = new JSONObject().put("orderId", id).put("orderCode", "U-" + id)
                .put("customerName", "").put("createdAt", now()).put("status", "accepted")
                .put("isAcceptedByDriver", 1).put("assignedCarId", car.getLong("id")).put("pickupAt", JSONObject.NULL)
                .put("note", "").put("paymentTypeId", 1).put("origin", "driver-application")
                .put("carNo", 1).put("countOfCars", 1).put("timeSeconds", 0)
                .put("allowedPaymentTypes", copy(state.getJSONArray("streetOrderPaymentTypes")));
        if (state.has("streetOrderTariff")) {
            order.put("tariff", copy(state.getJSONObject("streetOrderTariff")));
        }
        if (from instanceof JSONObject position) {
            double lat = position.getDouble("lat");
            double lng = position.getDouble("lng");
            order.put("addressFrom", String.format(Locale.ROOT, "%.5f, %.5f", lat, lng)).put("fromLat", lat).put("fromLng", lng);
        } else {
            String address = from == null || from == JSONObject.NULL ? "" : from.toString();
            order.put("addressFrom", address);
            JSONObject place = place(address);
            if (place != null) {
                order.put("fromLat", place.getDouble("lat")).put("fromLng", place.getDouble("lng"));
            } else if (car.has("lat")) {
                order.put("fromLat", car.getDouble("lat")).put("fromLng", car.getDouble("lng"));
            }
        }
        JSONObject sector = car.has("sectorId") ? find("sectors", "id", car.getLong("sectorId")) : null;
        order.put("startSectorCode", sector == null ? JSONObject.NULL : sector.optString("code"))
                .put("startSectorName", sector == null ? JSONObject.NULL : sector.optString("name"))
                .put("routes", new JSONArray());
        addStop(order, 1, addressTo);
        prepareOrder(order);
        state.getJSONArray("orders").put(order);
        updateQueue(car);
        return orderReply(order);
    }

    /** The order calls that need one of the car's orders ("orderId" param). */
    private JSONObject orderCall(JSONObject session, JSONObject car, String method, JSONObject p) throws JSONException {
        JSONObject order = order(p.optLong("orderId"));
        if (order == null || order.optLong("assignedCarId", -1) != car.getLong("id")) {
            return fail("NOT_FOUND", "The order is not yours or no longer exists");
        }
        switch (method) {
            case "order.getOrder":
                return orderReply(order);
            case "order.sendMessage": {
                JSONObject message = storeMessage(session, p.optString("text"), order.getLong("orderId"), null);
                return message == null ? fail("ERROR", "The message is empty")
                        : ok(new JSONObject().put("lastMessageId", message.getLong("id")));
            }
            case "order.logPriceAndDistanceEntered":
                log("enteredPrices", new JSONObject().put("orderId", order.getLong("orderId"))
                        .put("carId", car.getLong("id")).put("finalPrice", nul(p.opt("finalPrice")))
                        .put("distance", nul(p.opt("distance"))).put("at", now()));
                return ok(new JSONObject());
            case "order.closeOrder":
                if (!isLive(order)) {
                    return fail("ERROR", "The order is already closed")
                            .put("data", new JSONObject().put("status", "already_closed"));
                }
                order.put("status", "finished").put("finalPrice", nul(p.opt("finalPrice")))
                        .put("distance", nul(p.opt("distance"))).put("paymentTypeId", nul(p.opt("paymentTypeId")))
                        .put("closedAt", now());
                updateQueue(car);
                return ok(new JSONObject());
            default:
                break;
        }
        if (!isLive(order)) {
            return fail("ERROR", "The order is already closed");
        }
        switch (method) {
            case "order.cancelOrder":
                order.put("status", "canceled_by_driver").put("cancelType", nul(p.opt("type")))
                        .put("cancelReason", nul(p.opt("reason"))).put("closedAt", now());
                updateQueue(car);
                return ok(new JSONObject());
            case "order.setSubStatus": {
                String subStatus = p.optString("subStatus");
                if (!SUB_STATUSES.contains(subStatus)) {
                    return fail("ERROR", "Unknown sub-status " + subStatus);
                }
                order.put("subStatus", subStatus);
                return ok(new JSONObject());
            }
            case "order.addRoute":
                addStop(order, p.optInt("position", 1), p.optString("address"));
                return orderReply(order);
            case "order.changeOrderTargetAddress": {
                JSONArray routes = order.getJSONArray("routes");
                if (routes.length() == 0) {
                    addStop(order, 1, p.optString("address"));
                } else {
                    JSONObject last = routes.getJSONObject(routes.length() - 1);
                    setEnd(last, "addressTo", "toLat", "toLng", p.optString("address"));
                    order.put("addressTo", p.optString("address"));
                }
                return orderReply(order);
            }
            default:
                throw new IllegalStateException(method);
        }
    }

    /** order.setRouteProperties and order.logGPSArrival: a route ("routeId") of one of the car's live orders. */
    private JSONObject routeCall(JSONObject car, String method, JSONObject p) throws JSONException {
        long routeId = p.optLong("routeId");
        JSONObject order = null;
        JSONObject route = null;
        JSONArray orders = state.getJSONArray("orders");
        for (int i = 0; i < orders.length() && route == null; i++) {
            JSONObject candidate = orders.getJSONObject(i);
            if (candidate.optLong("assignedCarId", -1) == car.getLong("id")) {
                order = candidate;
                route = find(candidate.getJSONArray("routes"), "id", routeId);
            }
        }
        if (route == null) {
            return fail("NOT_FOUND", "No such route");
        }
        if (method.equals("order.logGPSArrival")) {
            boolean atEnd = p.optBoolean("isAddressTo");
            route.put(atEnd ? "arrivedToAt" : "arrivedFromAt", now());
            log("gpsArrivals", new JSONObject().put("routeId", routeId).put("isAddressTo", atEnd)
                    .put("carId", car.getLong("id")).put("at", now()));
            return ok(new JSONObject());
        }
        double meters = p.optDouble("distance", 0);
        route.put("distance", meters).put("traveledDistance", Math.round(meters / 10) / 100.0)
                .put("driveStartedDate", nul(p.opt("driveStartedDate"))).put("driveEndedDate", nul(p.opt("driveEndedDate")));
        JSONObject summary = order.optJSONObject("routeSummary");
        if (summary != null) {
            double traveled = 0;
            JSONArray routes = order.getJSONArray("routes");
            for (int i = 0; i < routes.length(); i++) {
                traveled += routes.getJSONObject(i).optDouble("distance", 0);
            }
            summary.put("traveledDistance", Math.round(traveled / 10) / 100.0);
        }
        return ok(new JSONObject());
    }

    /** Inserts a stop at that position (1 = first after the pickup); the next leg then starts there. */
    private void addStop(JSONObject order, int position, String address) throws JSONException {
        JSONArray routes = order.getJSONArray("routes");
        int index = Math.max(0, Math.min(position - 1, routes.length()));
        JSONObject route = new JSONObject().put("id", nextId()).put("distanceUnit", "km")
                .put("noteAddressFrom", "").put("noteAddressTo", "").put("passengers", new JSONArray());
        JSONObject previous = index == 0 ? null : routes.getJSONObject(index - 1);
        route.put("addressFrom", previous == null ? order.optString("addressFrom") : previous.optString("addressTo"));
        copyKey(previous == null ? order : previous, previous == null ? "fromLat" : "toLat", route, "fromLat");
        copyKey(previous == null ? order : previous, previous == null ? "fromLng" : "toLng", route, "fromLng");
        setEnd(route, "addressTo", "toLat", "toLng", address);
        if (index < routes.length()) {
            setEnd(routes.getJSONObject(index), "addressFrom", "fromLat", "fromLng", address);
        }
        JSONArray reordered = new JSONArray();
        for (int i = 0; i <= routes.length(); i++) {
            JSONObject item = i < index ? routes.getJSONObject(i) : i == index ? route : routes.getJSONObject(i - 1);
            reordered.put(item.put("position", i + 1));
        }
        order.put("routes", reordered);
        order.put("addressTo", reordered.getJSONObject(reordered.length() - 1).optString("addressTo"));
    }

    /** Sets one end of a route to the address, with the position of the matching place if one is known. */
    private void setEnd(JSONObject route, String addressKey, String latKey, String lngKey, String address) throws JSONException {
        route.put(addressKey, address);
        JSONObject place = place(address);
        if (place != null) {
            route.put(latKey, place.getDouble("lat")).put(lngKey, place.getDouble("lng"));
        } else {
            route.remove(latKey);
            route.remove(lngKey);
        }
    }

    private JSONObject place(String address) throws JSONException {
        JSONArray places = state.getJSONArray("places");
        for (int i = 0; i < places.length(); i++) {
            if (places.getJSONObject(i).optString("description").equalsIgnoreCase(address.trim())) {
                return places.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject logTransaction(JSONObject car, JSONObject p) throws JSONException {
        String pan = p.isNull("cardPAN") ? null : p.optString("cardPAN");
        JSONArray refused = state.getJSONArray("refusedCardNumbers");
        for (int i = 0; pan != null && i < refused.length(); i++) {
            if (refused.getString(i).equals(pan)) {
                return fail("ERROR", "The card was refused");
            }
        }
        JSONObject transaction = copy(p).put("id", nextId()).put("carId", car.getLong("id")).put("at", now());
        transaction.remove("token");
        log("transactions", transaction);
        return ok(new JSONObject().put("transactionId", transaction.getLong("id")));
    }

    // ---- messages ----

    private JSONObject messages(JSONObject session, long lastMessageId) throws JSONException {
        long userId = session.getLong("userId");
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = state.getJSONArray("messages");
        for (int i = 0; i < all.length(); i++) {
            JSONObject message = all.getJSONObject(i);
            boolean mine = message.isNull("receiverUserId") || message.optLong("receiverUserId") == userId
                    || message.optLong("senderUserId") == userId;
            if (mine && message.getLong("id") > lastMessageId) {
                found.add(copy(message));
            }
        }
        found.sort((a, b) -> Long.compare(a.optLong("id"), b.optLong("id")));
        return ok(new JSONObject().put("messages", new JSONArray(found)));
    }

    /** Stores the driver's message to the dispatch; null when the text is empty. */
    private JSONObject storeMessage(JSONObject session, String text, Long orderId, Long replyToId) throws JSONException {
        if (text.trim().isEmpty()) {
            return null;
        }
        JSONObject driver = driver(session);
        JSONObject dispatcher = state.getJSONObject("dispatcher");
        JSONObject message = new JSONObject().put("id", nextId()).put("text", text).put("subject", JSONObject.NULL)
                .put("senderUserId", driver.getLong("userId")).put("senderFullname", driver.optString("fullname"))
                .put("receiverUserId", dispatcher.getLong("userId"))
                .put("receiverFullname", dispatcher.optString("fullname")).put("createdAt", now())
                .put("orderId", nul(orderId)).put("type", "common").put("direction", "outgoing")
                .put("replyToId", nul(replyToId));
        state.getJSONArray("messages").put(message);
        return message;
    }

    // ---- state helpers ----

    /** Fills what the calls rely on: the run-time lists, ids, and times relative to the start. */
    private void prepareState() throws JSONException {
        for (String key : List.of("drivers", "cars", "sectors", "customers", "orders", "offers", "preOrders",
                "messages", "places", "refusedCardNumbers", "gpsArrivals", "enteredPrices", "transactions", "errors")) {
            if (!state.has(key)) {
                state.put(key, new JSONArray());
            }
        }
        if (!state.has("sessions")) {
            state.put("sessions", new JSONObject());
        }
        if (!state.has("dispatcher")) {
            state.put("dispatcher", new JSONObject().put("userId", 1).put("fullname", "Dispatch"));
        }
        if (!state.has("streetOrderPaymentTypes")) {
            state.put("streetOrderPaymentTypes", new JSONArray().put("cash"));
        }
        if (!state.has("currency")) {
            state.put("currency", new JSONObject().put("code", "CZK").put("symbol", "Kč"));
        }
        putIfAbsent(state, "withdrawTimeout", 900);
        putIfAbsent(state, "withdrawMinimumDistance", 1500);
        putIfAbsent(state, "withdrawMinimumDistancePercent", 30);
        putIfAbsent(state, "cancelAvailableInSec", 300);
        long maxId = 0;
        JSONArray sectors = state.getJSONArray("sectors");
        for (int i = 0; i < sectors.length(); i++) {
            if (!sectors.getJSONObject(i).has("queue")) {
                sectors.getJSONObject(i).put("queue", new JSONArray());
            }
        }
        JSONArray orders = state.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            prepareOrder(order);
            maxId = Math.max(maxId, order.getLong("orderId"));
            JSONArray routes = order.getJSONArray("routes");
            for (int j = 0; j < routes.length(); j++) {
                maxId = Math.max(maxId, routes.getJSONObject(j).optLong("id"));
            }
        }
        JSONArray messages = state.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            prepareMessage(messages.getJSONObject(i));
            maxId = Math.max(maxId, messages.getJSONObject(i).getLong("id"));
        }
        JSONArray offers = state.getJSONArray("offers");
        for (int i = 0; i < offers.length(); i++) {
            maxId = Math.max(maxId, offers.getJSONObject(i).getLong("id"));
        }
        JSONArray preOrders = state.getJSONArray("preOrders");
        for (int i = 0; i < preOrders.length(); i++) {
            JSONObject preOrder = preOrders.getJSONObject(i);
            if (!preOrder.has("rideDate") && preOrder.has("rideInSeconds")) {
                preOrder.put("rideDate", now() + preOrder.getLong("rideInSeconds"));
            }
        }
        nextId = maxId + 1;
    }

    private void prepareOrder(JSONObject order) throws JSONException {
        putIfAbsent(order, "status", "new");
        putIfAbsent(order, "createdAt", now());
        if (!order.has("currency")) {
            order.put("currency", copy(state.getJSONObject("currency")));
        }
        if (!order.has("routes")) {
            order.put("routes", new JSONArray());
        }
        JSONArray routes = order.getJSONArray("routes");
        for (int i = 0; i < routes.length(); i++) {
            JSONObject route = routes.getJSONObject(i);
            if (!route.has("id")) {
                route.put("id", nextId());
            }
            putIfAbsent(route, "position", i + 1);
            if (!route.has("passengers")) {
                route.put("passengers", new JSONArray());
            }
        }
    }

    private void prepareMessage(JSONObject message) throws JSONException {
        JSONObject dispatcher = state.getJSONObject("dispatcher");
        putIfAbsent(message, "direction", "incoming");
        putIfAbsent(message, "type", "common");
        putIfAbsent(message, "createdAt", now());
        putIfAbsent(message, "senderUserId", dispatcher.getLong("userId"));
        putIfAbsent(message, "senderFullname", dispatcher.optString("fullname"));
    }

    private JSONObject session(String token) throws JSONException {
        JSONObject sessions = state.getJSONObject("sessions");
        JSONObject session = sessions.optJSONObject(token);
        if (session != null && session.getLong("expireAt") < now()) {
            sessions.remove(token);
            return null;
        }
        return session;
    }

    private JSONObject driver(JSONObject session) throws JSONException {
        return find("drivers", "userId", session.getLong("userId"));
    }

    /** The session's car, while the driver still holds it. */
    private JSONObject boundCar(JSONObject session) throws JSONException {
        JSONObject car = session.has("carId") ? car(session.getLong("carId")) : null;
        return car != null && car.optLong("driverUserId", -1) == session.getLong("userId") ? car : null;
    }

    private int activeOrders(JSONObject car) throws JSONException {
        int count = 0;
        JSONArray orders = state.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (isLive(order) && order.optLong("assignedCarId", -1) == car.getLong("id")) {
                count++;
            }
        }
        return count;
    }

    private static boolean isLive(JSONObject order) {
        return !ENDED.contains(order.optString("status", "new"));
    }

    private long tokenLifetime() {
        return state.optLong("tokenLifetimeSeconds", 8 * 3600);
    }

    private long nextId() {
        return nextId++;
    }

    private void log(String name, JSONObject entry) throws JSONException {
        state.getJSONArray(name).put(entry);
    }

    private JSONObject find(String list, String key, long id) {
        try {
            return find(state.getJSONArray(list), key, id);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject find(JSONArray items, String key, long id) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && !item.isNull(key) && item.optLong(key) == id) {
                return item;
            }
        }
        return null;
    }

    private void remove(String list, JSONObject item) throws JSONException {
        JSONArray items = state.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (items.opt(i) == item) {
                items.remove(i);
                return;
            }
        }
    }

    private static int indexOf(JSONArray ids, long id) {
        for (int i = 0; i < ids.length(); i++) {
            if (ids.optLong(i) == id) {
                return i;
            }
        }
        return -1;
    }

    private static void putIfAbsent(JSONObject object, String key, Object value) throws JSONException {
        if (!object.has(key) && value != null) {
            object.put(key, value);
        }
    }

    private static void copyKey(JSONObject from, String fromKey, JSONObject to, String toKey) throws JSONException {
        if (from.has(fromKey) && !from.isNull(fromKey)) {
            to.put(toKey, from.get(fromKey));
        }
    }

    private static Object nul(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    private static JSONObject copy(JSONObject object) throws JSONException {
        return new JSONObject(object.toString());
    }

    private static JSONArray copy(JSONArray array) throws JSONException {
        return new JSONArray(array.toString());
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
