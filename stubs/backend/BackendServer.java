/*
 * Stand-in for the fleet's backend (the fleet and passenger API the app calls under the fleet
 * settings' api_url) and for Google's geocoding and places web API (under geocoding_url): one
 * small HTTP server (com.sun.net.httpserver) doing the work in memory. It issues and checks the
 * fleet and passenger tokens, registers and logs in passengers, stores bookings and moves their
 * phases on, computes fares from the distance, checks vouchers, stores and removes cards, places
 * drivers near a point, and reverse-geocodes and searches the small street table it ships.
 *
 * Manual run: java -cp <the app's classpath> backend.BackendServer [port]   (default 18080)
 *
 * Data it starts with:
 *  - passengers ann@example.com / password1 (Ann Lee, +3612345678, one card "**** **** **** 1111")
 *    and bob@example.com / password2 (Bob Kovacs, +36301112233, must change the password);
 *  - vouchers SUMMER (10% off) and WELCOME5 (5 EUR off);
 *  - the fleet settings of src/main/assets/fleet_settings.json (what the app bundles).
 * Errors are answered as {"error": "<code>", "message": "<text>"} with a 4xx status. A passenger
 * token that is out of its hour gets 401 "expired_token"; a fleet token the server does not know
 * gets 401 "invalid_fleet_token".
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the Google geocoding and places paths from its own thirteen-street table rather than
 * from Google's data. Unlike Google, it never reads or checks the key parameter, so a request with
 * a missing or wrong key still gets OK.
 */
public class BackendServer {

    public static final int DEFAULT_PORT = 18080;

    static final String SETTINGS_FILE = "src/main/assets/fleet_settings.json";
    static final long PASSENGER_TOKEN_LIFETIME_MS = 60 * 60 * 1000L;
    static final long FLEET_TOKEN_LIFETIME_MS = 24 * 60 * 60 * 1000L;
    /** phases a booking goes through, and the time after its start at which each begins */
    static final String[] PHASES = {"incoming", "pending", "confirmed", "on_the_way", "arrived_and_waiting", "completed"};
    static final long[] PHASE_START_MS = {0, 2000, 5000, 8000, 15000, 60000};
    static final double BASE_FARE = 3.50;
    static final double FARE_PER_KM = 1.20;
    static final String CURRENCY = "EUR";
    /** a 16x16 round icon, served for vehicle type icons and driver pictures */
    static final byte[] ICON_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAAN0lEQVR42mNgoAWQyzvxHxumSDNRhhDSjNcQYjVjNYRUzRiGjBpABQMojkaqJCSqJGWqZCZSAQDCq2qkA6wT/AAAAABJRU5ErkJggg==");

    /** street table: street, number, postcode, town, lat, lng */
    static final Object[][] STREETS = {
            {"Clark Ádám tér", "1", "1013", "Budapest", 47.4979, 19.0402},
            {"Andrássy út", "22", "1061", "Budapest", 47.5030, 19.0598},
            {"Váci utca", "19", "1052", "Budapest", 47.4937, 19.0523},
            {"Deák Ferenc tér", "3", "1052", "Budapest", 47.4973, 19.0545},
            {"Király utca", "26", "1061", "Budapest", 47.4990, 19.0600},
            {"Kossuth Lajos tér", "1", "1055", "Budapest", 47.5071, 19.0456},
            {"Szent István tér", "1", "1051", "Budapest", 47.5008, 19.0538},
            {"Bem rakpart", "20", "1011", "Budapest", 47.5030, 19.0386},
            {"Fő utca", "68", "1027", "Budapest", 47.5083, 19.0375},
            {"Budaörsi út", "45", "1112", "Budapest", 47.4720, 19.0160},
            {"Üllői út", "82", "1082", "Budapest", 47.4849, 19.0781},
            {"Liszt Ferenc tér", "8", "1061", "Budapest", 47.5045, 19.0630},
            {"Ferihegy repülőtér", "2", "1185", "Budapest", 47.4369, 19.2556},
    };
    /** a point farther than this from every street has no address */
    static final double MAX_GEOCODE_DISTANCE_KM = 3.0;

    /** vehicle types: subtype, name, max passengers, max luggage */
    static final Object[][] VEHICLE_TYPES = {
            {"any", "Any vehicle", 4, 3},
            {"sedan", "Sedan", 4, 2},
            {"estate", "Estate car", 4, 4},
            {"van", "Van", 8, 6},
    };

    /** drivers around a point: latitude and longitude offsets, name, status, vehicle subtype */
    static final Object[][] DRIVERS = {
            {0.0030, 0.0020, "Peter Nagy", "available", "sedan"},
            {-0.0040, 0.0050, "Laszlo Toth", "available", "estate"},
            {0.0080, -0.0060, "Gabor Szabo", "busy", "van"},
    };

    private final int port;
    private final String baseUrl;
    private final JSONObject settings;
    private final Random random = new Random();
    private HttpServer server;
    private ExecutorService executor;

    /** auth code -> client id */
    private final Map<String, String> authCodes = new HashMap<String, String>();
    /** fleet token -> expiry */
    private final Map<String, Long> fleetTokens = new HashMap<String, Long>();
    /** passenger token -> passenger id and expiry */
    private final Map<String, Token> passengerTokens = new HashMap<String, Token>();
    private final Map<String, Passenger> passengers = new LinkedHashMap<String, Passenger>();
    private final Map<String, Booking> bookings = new LinkedHashMap<String, Booking>();
    /** passenger id -> cards */
    private final Map<String, List<JSONObject>> cards = new HashMap<String, List<JSONObject>>();
    /** passenger id -> payment methods made of cards */
    private final Map<String, List<JSONObject>> paymentMethods = new HashMap<String, List<JSONObject>>();
    private int nextId = 1;

    static class Token {
        final String passengerId;
        long expiry;

        Token(String passengerId, long expiry) {
            this.passengerId = passengerId;
            this.expiry = expiry;
        }
    }

    static class Passenger {
        String id;
        String firstName;
        String lastName;
        String email;
        String phone;
        String password;
        boolean mustChangePassword;
    }

    static class Booking {
        String passengerId;
        JSONObject json;
        /** when its phases started to move on; 0 while it is a draft or waits for its payment */
        long started;
        /** how it was paid, null while unpaid */
        String paidWith;
        /** the payment error the app reported */
        String paymentError;
    }

    /** An answer other than 200. */
    static class ApiError extends Exception {
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        BackendServer backend = new BackendServer(port);
        backend.start();
        System.out.println("Backend stand-in listening on " + backend.baseUrl);
    }

    public BackendServer(int port) {
        this.port = port;
        this.baseUrl = "http://127.0.0.1:" + port + "/";
        try {
            settings = new JSONObject(new String(Files.readAllBytes(Paths.get(SETTINGS_FILE)), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read the fleet settings " + SETTINGS_FILE, e);
        }

        Passenger ann = addPassenger("Ann", "Lee", "ann@example.com", "+3612345678", "password1");
        Passenger bob = addPassenger("Bob", "Kovacs", "bob@example.com", "+36301112233", "password2");
        bob.mustChangePassword = true;
        cards.get(ann.id).add(newCard("4111111111111111", 12, 2030, "Ann Lee"));
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The fleet settings it serves; a change shows in the next settings answer. */
    public JSONObject getFleetSettings() {
        return settings;
    }

    /** Whether the booking has been paid (PayPal or PayU). */
    public synchronized boolean isPaid(String bookingId) {
        Booking booking = bookings.get(bookingId);
        return booking != null && booking.paidWith != null;
    }

    /** Ends the hour of every passenger token issued so far, as if it had passed. */
    public synchronized void expireAccessTokens() {
        for (Token token : passengerTokens.values()) {
            token.expiry = 0;
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        int status = 200;
        byte[] answer;
        String contentType = "application/json; charset=utf-8";
        try {
            byte[] bodyBytes = readAll(exchange.getRequestBody());
            String text = new String(bodyBytes, StandardCharsets.UTF_8).trim();
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);

            if (path.startsWith("/img/") && path.endsWith(".png")) {
                answer = ICON_PNG;
                // a plain byte type: the app reads icons with URL.getContent() as an InputStream, which is
                // what Android hands back; the desktop JVM would turn image/png into an AWT image source
                contentType = "application/octet-stream";
            } else if (path.startsWith("/payu/")) {
                answer = payU(path, query).getBytes(StandardCharsets.UTF_8);
                contentType = "text/html; charset=utf-8";
            } else {
                JSONObject json;
                synchronized (this) {
                    json = route(method, path, query, body);
                }
                answer = json.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (ApiError e) {
            status = e.status;
            answer = error(e.code, e.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            status = 400;
            answer = error("bad_request", "The request is not valid JSON").toString().getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 500;
            answer = error("server_error", String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private JSONObject route(String method, String path, Map<String, String> query, JSONObject body)
            throws ApiError, JSONException {
        boolean get = "GET".equals(method);
        boolean post = "POST".equals(method);
        String[] part = path.substring(1).split("/");

        // fleet API
        if (post && path.equals("/fleet/v1/oauth/auth_code")) {
            return authCode(query);
        }
        if (post && path.equals("/fleet/v1/oauth/token")) {
            return fleetToken(query);
        }
        if (get && path.equals("/fleet/v1/settings")) {
            checkFleetToken(query);
            return obj("settings", settings);
        }
        if (get && path.equals("/fleet/v1/vehicle_types")) {
            checkFleetToken(query);
            JSONArray types = new JSONArray();
            for (Object[] type : VEHICLE_TYPES) {
                types.put(vehicleType(type));
            }
            return obj("vehicle_types", types);
        }
        if (get && path.equals("/fleet/v1/drivers/nearby")) {
            checkFleetToken(query);
            return nearbyDrivers(number(query.get("lat")), number(query.get("lng")));
        }

        // passenger API
        if (post && path.equals("/passenger/v1/login")) {
            checkFleetToken(query);
            return login(body);
        }
        if (post && path.equals("/passenger/v1/register")) {
            checkFleetToken(query);
            return register(body);
        }
        if (post && path.equals("/passenger/v1/password/email")) {
            checkFleetToken(query);
            return passwordEmail(body);
        }
        if (post && path.equals("/passenger/v1/token/refresh")) {
            return refreshToken(query);
        }
        if (post && path.equals("/passenger/v1/password")) {
            return changePassword(passenger(query), body);
        }
        if (path.equals("/passenger/v1/bookings")) {
            Passenger passenger = passenger(query);
            return post ? obj("booking", createBooking(passenger, body)) : listBookings(passenger);
        }
        if (part.length >= 4 && path.startsWith("/passenger/v1/bookings/")) {
            Passenger passenger = passenger(query);
            Booking booking = bookings.get(part[3]);
            if (booking == null || !booking.passengerId.equals(passenger.id)) {
                throw new ApiError(404, "not_found", "No such booking");
            }
            if (get && part.length == 4) {
                return obj("booking", bookingJson(booking));
            }
            if (post && part.length == 5 && part[4].equals("payment_error")) {
                booking.paymentError = body.optString("message", "");
                return new JSONObject();
            }
            if (post && part.length == 5 && part[4].equals("paypal")) {
                return obj("booking", payPal(booking, body));
            }
        }
        if (post && path.equals("/passenger/v1/locations/fare")) {
            checkFleetToken(query);
            return fare(body);
        }
        if (get && path.equals("/passenger/v1/vouchers")) {
            checkFleetToken(query);
            return voucher(query.get("code"));
        }
        if (path.equals("/passenger/v1/cards")) {
            Passenger passenger = passenger(query);
            if (post) {
                JSONObject card;
                try {
                    card = newCard(body.optString("number", ""), body.optInt("expiry_month"),
                            body.optInt("expiry_year"), body.optString("holder_name", ""));
                } catch (IllegalArgumentException e) {
                    throw new ApiError(400, "invalid_card", e.getMessage());
                }
                cards.get(passenger.id).add(card);
                return obj("card", card);
            }
            return obj("cards", new JSONArray(cards.get(passenger.id)));
        }
        if ("DELETE".equals(method) && part.length == 4 && path.startsWith("/passenger/v1/cards/")) {
            Passenger passenger = passenger(query);
            if (removeCard(cards.get(passenger.id), part[3]) == null) {
                throw new ApiError(404, "not_found", "No such card");
            }
            return new JSONObject();
        }
        if (get && path.equals("/passenger/v1/payment/methods")) {
            Passenger passenger = passenger(query);
            return obj("cards", new JSONArray(paymentMethods.get(passenger.id)));
        }
        if (post && part.length == 5 && path.startsWith("/passenger/v1/payment/methods/")) {
            Passenger passenger = passenger(query);
            JSONObject card = removeCard(cards.get(passenger.id), part[4]);
            if (card == null) {
                throw new ApiError(404, "not_found", "No such card");
            }
            paymentMethods.get(passenger.id).add(card);
            return obj("payment_method", card);
        }

        // Google's geocoding and places API
        if (get && path.equals("/maps/api/geocode/json")) {
            String[] latLng = String.valueOf(query.get("latlng")).split(",");
            if (latLng.length != 2) {
                return obj("status", "INVALID_REQUEST", "results", new JSONArray());
            }
            // A latitude or longitude that is not a number becomes 0 through number(), so such a
            // request gets ZERO_RESULTS here, where Google answers INVALID_REQUEST.
            return reverseGeocode(number(latLng[0]), number(latLng[1]));
        }
        if (get && path.equals("/maps/api/place/autocomplete/json")) {
            JSONArray predictions = new JSONArray();
            for (int i : search(query.get("input"), query.get("location"))) {
                // Each prediction carries only description and place_id, without the terms,
                // matched_substrings and structured_formatting that Google's predictions have.
                predictions.put(obj("description", address(i), "place_id", "street-" + i));
            }
            // A missing or empty input matches no street and gives ZERO_RESULTS here, while Google
            // treats input as required and answers INVALID_REQUEST without it.
            return obj("status", predictions.length() > 0 ? "OK" : "ZERO_RESULTS", "predictions", predictions);
        }
        if (get && path.equals("/maps/api/place/details/json")) {
            // Only the placeid parameter is read, so an id sent as place_id, which Google accepts,
            // gets NOT_FOUND here.
            String placeId = String.valueOf(query.get("placeid"));
            for (int i = 0; i < STREETS.length; i++) {
                if (placeId.equals("street-" + i)) {
                    return obj("status", "OK", "result", geocodeResult(i));
                }
            }
            return obj("status", "NOT_FOUND");
        }
        if (get && path.equals("/maps/api/place/textsearch/json")) {
            JSONArray results = new JSONArray();
            // At most five results come back because search() caps its list, while Google's text
            // search returns up to twenty per page.
            for (int i : search(query.get("query"), query.get("location"))) {
                results.put(geocodeResult(i));
            }
            return obj("status", results.length() > 0 ? "OK" : "ZERO_RESULTS", "results", results);
        }

        throw new ApiError(404, "not_found", "Unknown endpoint " + method + " " + path);
    }

    // ---------------------------------------------------------------- tokens

    private JSONObject authCode(Map<String, String> query) throws ApiError, JSONException {
        checkClient(query);
        String code = UUID.randomUUID().toString();
        authCodes.put(code, query.get("client_id"));
        return obj("auth_code", code);
    }

    private JSONObject fleetToken(Map<String, String> query) throws ApiError, JSONException {
        checkClient(query);
        String clientId = authCodes.remove(String.valueOf(query.get("auth_code")));
        if (clientId == null || !clientId.equals(query.get("client_id"))) {
            throw new ApiError(400, "invalid_grant", "The authorization code is not valid");
        }
        String token = "f-" + UUID.randomUUID();
        fleetTokens.put(token, System.currentTimeMillis() + FLEET_TOKEN_LIFETIME_MS);
        return obj("access_token", token);
    }

    private void checkClient(Map<String, String> query) throws ApiError {
        JSONObject android = settings.optJSONObject("android");
        if (android == null
                || !android.optString("client_id").equals(query.get("client_id"))
                || !android.optString("client_secret").equals(query.get("client_secret"))) {
            throw new ApiError(401, "invalid_client", "Unknown client");
        }
    }

    private void checkFleetToken(Map<String, String> query) throws ApiError {
        Long expiry = fleetTokens.get(String.valueOf(query.get("access_token")));
        if (expiry == null || expiry < System.currentTimeMillis()) {
            throw new ApiError(401, "invalid_fleet_token", "Fleet access token not accepted");
        }
    }

    /** The passenger of the request's token. */
    private Passenger passenger(Map<String, String> query) throws ApiError {
        Token token = passengerTokens.get(String.valueOf(query.get("access_token")));
        if (token == null) {
            throw new ApiError(401, "invalid_token", "Please log in again");
        }
        if (token.expiry < System.currentTimeMillis()) {
            throw new ApiError(401, "expired_token", "Access token expired");
        }
        return passengers.get(token.passengerId);
    }

    private JSONObject refreshToken(Map<String, String> query) throws ApiError, JSONException {
        // an expired token may be exchanged, once
        Token old = passengerTokens.remove(String.valueOf(query.get("access_token")));
        if (old == null) {
            throw new ApiError(401, "invalid_token", "Please log in again");
        }
        String token = issueToken(old.passengerId);
        return obj("access_token", token);
    }

    private String issueToken(String passengerId) {
        String token = "p-" + UUID.randomUUID();
        passengerTokens.put(token, new Token(passengerId, System.currentTimeMillis() + PASSENGER_TOKEN_LIFETIME_MS));
        return token;
    }

    // ---------------------------------------------------------------- passengers

    private Passenger addPassenger(String firstName, String lastName, String email, String phone, String password) {
        Passenger passenger = new Passenger();
        passenger.id = String.valueOf(nextId++);
        passenger.firstName = firstName;
        passenger.lastName = lastName;
        passenger.email = email;
        passenger.phone = phone;
        passenger.password = password;
        passengers.put(passenger.id, passenger);
        cards.put(passenger.id, new ArrayList<JSONObject>());
        paymentMethods.put(passenger.id, new ArrayList<JSONObject>());
        return passenger;
    }

    private Passenger findByEmail(String email) {
        for (Passenger passenger : passengers.values()) {
            if (passenger.email.equalsIgnoreCase(email.trim())) {
                return passenger;
            }
        }
        return null;
    }

    private JSONObject account(Passenger passenger) throws JSONException {
        return obj("id", passenger.id, "login_id", passenger.email, "first_name", passenger.firstName,
                "last_name", passenger.lastName, "email", passenger.email, "phone", passenger.phone);
    }

    /** The account with a new token. */
    private JSONObject session(Passenger passenger) throws JSONException {
        JSONObject json = account(passenger);
        json.put("access_token", issueToken(passenger.id));
        json.put("must_change_password", passenger.mustChangePassword);
        return json;
    }

    private JSONObject login(JSONObject body) throws ApiError, JSONException {
        Passenger passenger = findByEmail(body.optString("login_id", ""));
        if (passenger == null || !passenger.password.equals(body.optString("password", null))) {
            throw new ApiError(401, "invalid_credentials", "Wrong e-mail or password");
        }
        return session(passenger);
    }

    private JSONObject register(JSONObject body) throws ApiError, JSONException {
        String firstName = body.optString("first_name", "").trim();
        String lastName = body.optString("last_name", "").trim();
        String email = body.optString("email", "").trim();
        String phone = body.optString("phone", "").trim();
        String password = body.optString("password", "");
        if (firstName.isEmpty() || lastName.isEmpty()) {
            throw new ApiError(400, "name_required", "First and last name are needed");
        }
        checkEmail(email);
        if (!phone.matches("\\+[1-9][0-9]{6,14}")) {
            throw new ApiError(400, "invalid_phone", "The phone number is not valid");
        }
        checkPassword(password);
        return session(addPassenger(firstName, lastName, email, phone, password));
    }

    private void checkEmail(String email) throws ApiError {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiError(400, "invalid_email", "The e-mail address is not valid");
        }
        if (findByEmail(email) != null) {
            throw new ApiError(409, "email_taken", "This e-mail address is already registered");
        }
    }

    private void checkPassword(String password) throws ApiError {
        int minLength = settings.optInt("min_password_length", 6);
        if (password.length() < minLength) {
            throw new ApiError(400, "password_too_short", "The password must have at least " + minLength + " characters");
        }
    }

    private JSONObject passwordEmail(JSONObject body) throws ApiError, JSONException {
        String email = body.optString("email", "");
        if (findByEmail(email) == null) {
            throw new ApiError(404, "unknown_email", "No account with this e-mail address");
        }
        return obj("message", "We sent a password change link to " + email.trim().toLowerCase(Locale.US));
    }

    private JSONObject changePassword(Passenger passenger, JSONObject body) throws ApiError, JSONException {
        if (!passenger.password.equals(body.optString("old_password", null))) {
            throw new ApiError(400, "wrong_password", "The current password is wrong");
        }
        String password = body.optString("new_password", "");
        checkPassword(password);
        passenger.password = password;
        passenger.mustChangePassword = false;
        return obj("message", "Your password has been changed");
    }

    // ---------------------------------------------------------------- bookings

    private JSONObject createBooking(Passenger passenger, JSONObject request) throws ApiError, JSONException {
        JSONObject pickup = request.optJSONObject("pickup_location");
        if (location(pickup) == null) {
            throw new ApiError(400, "pickup_required", "A pickup address is needed");
        }
        String method = request.optString("payment_method", "");
        if (method.isEmpty()) {
            throw new ApiError(400, "payment_method_required", "A payment method is needed");
        }
        if (method.equals("credit_card")) {
            String cardToken = request.isNull("card_token") ? "" : request.optString("card_token", "");
            boolean known = false;
            for (JSONObject card : cards.get(passenger.id)) {
                known |= card.optString("token").equals(cardToken);
            }
            if (!known) {
                throw new ApiError(400, "card_required", "Choose a payment card for this booking");
            }
            JSONObject mobile = settings.optJSONObject("mobile");
            JSONObject payment = mobile != null ? mobile.optJSONObject("payment") : null;
            JSONObject cardOptions = payment != null ? payment.optJSONObject("card_options") : null;
            boolean cvvRequired = cardOptions != null && cardOptions.optBoolean("cvv_required", false);
            if (cvvRequired && (request.isNull("cvv") || request.optString("cvv", "").isEmpty())) {
                throw new ApiError(400, "cvv_required", "The card's security code is needed");
            }
        }

        Booking booking = new Booking();
        booking.passengerId = passenger.id;
        booking.json = new JSONObject(request.toString());
        booking.json.remove("cvv");
        String id = String.valueOf(nextId++);
        booking.json.put("id", id);
        booking.json.put("key", bookingKey());
        boolean draft = "draft".equals(request.optString("phase"));
        // a PayU or PayPal booking waits in pending for its payment
        boolean awaitsPayment = !draft && (method.equals("payu_nga") || method.equals("paypal"));
        booking.json.put("phase", draft ? "draft" : awaitsPayment ? PHASES[1] : PHASES[0]);
        booking.started = draft || awaitsPayment ? 0 : System.currentTimeMillis();
        JSONObject dropoff = request.optJSONObject("dropoff_location");
        if (location(dropoff) != null) {
            double total = fareOf(pickup, dropoff, vehicleSubtype(request), request.isNull("voucher") ? null : request.optString("voucher", null));
            booking.json.put("price", obj("amount", total, "currency", CURRENCY));
            booking.json.put("total_cost", total);
        }
        if (method.equals("payu_nga")) {
            String page = baseUrl + "payu/";
            booking.json.put("payment_info", obj("method", "payu_nga", "urls", obj(
                    "payment_url", page + "pay?booking=" + id,
                    "return_url", page + "done?action=return&booking=" + id,
                    "cancel_url", page + "done?action=cancel&booking=" + id,
                    "payment_reference", "PAYU-" + id)));
        }
        bookings.put(id, booking);
        return bookingJson(booking);
    }

    private JSONObject listBookings(Passenger passenger) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (Booking booking : bookings.values()) {
            if (booking.passengerId.equals(passenger.id)) {
                list.add(0, bookingJson(booking));
            }
        }
        return obj("bookings", new JSONArray(list));
    }

    /** The booking as it stands now: its phase moved on with the time, a driver once confirmed. */
    private JSONObject bookingJson(Booking booking) throws JSONException {
        JSONObject json = new JSONObject(booking.json.toString());
        if (booking.started == 0) {
            return json;
        }
        long elapsed = System.currentTimeMillis() - booking.started;
        int phase = 0;
        while (phase + 1 < PHASES.length && elapsed >= PHASE_START_MS[phase + 1]) {
            phase++;
        }
        json.put("phase", PHASES[phase]);

        double[] pickup = location(json.optJSONObject("pickup_location"));
        // the driver starts 2 km away when confirmed and is at the pickup when arrived
        long driveTime = PHASE_START_MS[4] - PHASE_START_MS[2];
        double left = Math.max(0, Math.min(1, (PHASE_START_MS[4] - elapsed) / (double) driveTime));
        int etaMinutes = (int) Math.ceil(left * 4);
        if (phase < 5) {
            json.put("eta", etaMinutes + " min");
            json.put("eta_time", System.currentTimeMillis() + etaMinutes * 60000L);
        }
        if (phase >= 2) {
            json.put("driver", obj(
                    "name", "Peter Nagy",
                    "phone", "+36301234567",
                    "picture_url", baseUrl + "img/driver.png",
                    "vehicle", obj("plate_number", "ABC-123"),
                    "location", obj("lat", pickup[0] + left * 0.018, "lng", pickup[1])));
        }
        return json;
    }

    private JSONObject payPal(Booking booking, JSONObject body) throws ApiError, JSONException {
        JSONObject confirmation = body.optJSONObject("confirmation");
        JSONObject response = confirmation != null ? confirmation.optJSONObject("response") : null;
        if (response == null || !"approved".equals(response.optString("state"))) {
            throw new ApiError(402, "payment_not_approved", "The PayPal payment was not approved");
        }
        markPaid(booking, "paypal");
        return bookingJson(booking);
    }

    /** A paid draft starts from the first phase, a paid booking waiting in pending goes on from there. */
    private void markPaid(Booking booking, String via) throws JSONException {
        booking.paidWith = via;
        if (booking.started == 0) {
            boolean waited = PHASES[1].equals(booking.json.optString("phase"));
            booking.json.put("phase", PHASES[0]);
            booking.started = System.currentTimeMillis() - (waited ? PHASE_START_MS[2] : 0);
        }
    }

    /** The PayU hosted payment page and the pages of its return and cancel links. */
    private String payU(String path, Map<String, String> query) {
        String id = String.valueOf(query.get("booking"));
        synchronized (this) {
            Booking booking = bookings.get(id);
            if (booking == null) {
                return "<html><body><p>Unknown payment</p></body></html>";
            }
            // The page asks for no payment details, unlike PayU's hosted page; following its Pay
            // link alone marks the booking paid.
            if (path.equals("/payu/pay")) {
                String page = baseUrl + "payu/done?booking=" + id + "&action=";
                return "<html><body><h1>PayU</h1><p>Booking " + booking.json.optString("key") + ": "
                        + booking.json.optDouble("total_cost", 0) + " " + CURRENCY + "</p>"
                        + "<p><a href=\"" + page + "return\">Pay</a> <a href=\"" + page + "cancel\">Cancel</a></p>"
                        + "</body></html>";
            }
            if ("return".equals(query.get("action"))) {
                try {
                    markPaid(booking, "payu");
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                return "<html><body><p>Payment done</p></body></html>";
            }
            return "<html><body><p>Payment cancelled</p></body></html>";
        }
    }

    private String bookingKey() {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            key.append(letters.charAt(random.nextInt(letters.length())));
        }
        return key.toString();
    }

    // ---------------------------------------------------------------- fares, vouchers, drivers

    private JSONObject fare(JSONObject body) throws ApiError, JSONException {
        JSONObject pickup = body.optJSONObject("pickup");
        JSONObject dropoff = body.optJSONObject("dropoff");
        if (location(pickup) == null || location(dropoff) == null) {
            throw new ApiError(400, "locations_required", "Pickup and drop-off addresses are needed for a fare");
        }
        String voucher = body.isNull("voucher") ? null : body.optString("voucher", null);
        if (voucher != null && voucherJson(voucher) == null) {
            throw new ApiError(400, "invalid_voucher", "This promo code is not valid");
        }
        double total = fareOf(pickup, dropoff, body.isNull("vehicle_type") ? null : body.optString("vehicle_type", null), voucher);
        return obj("fare", obj("formatted_total_cost", String.format(Locale.US, "%.2f", total)));
    }

    /** Base fare plus the distance; bigger vehicles cost more, a voucher takes its part off. */
    private double fareOf(JSONObject pickup, JSONObject dropoff, String subtype, String voucher) {
        double total = BASE_FARE + FARE_PER_KM * distanceKm(location(pickup), location(dropoff));
        if ("estate".equals(subtype)) {
            total *= 1.2;
        } else if ("van".equals(subtype)) {
            total *= 1.5;
        }
        if ("SUMMER".equals(voucher)) {
            total *= 0.9;
        } else if ("WELCOME5".equals(voucher)) {
            total = Math.max(0, total - 5);
        }
        return Math.round(total * 100) / 100.0;
    }

    private String vehicleSubtype(JSONObject booking) {
        JSONObject type = booking.optJSONObject("vehicle_type");
        return type != null ? type.optString("subtype", null) : null;
    }

    private JSONObject voucher(String code) throws ApiError, JSONException {
        JSONObject voucher = voucherJson(code == null ? "" : code.trim().toUpperCase(Locale.US));
        if (voucher == null) {
            throw new ApiError(404, "invalid_voucher", "This promo code is not valid");
        }
        return voucher;
    }

    private JSONObject voucherJson(String code) {
        try {
            if ("SUMMER".equals(code)) {
                return obj("code", code, "description", "10% off your ride", "valid", true);
            }
            if ("WELCOME5".equals(code)) {
                return obj("code", code, "description", "5 EUR off your ride", "valid", true);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    private JSONObject vehicleType(Object[] type) throws JSONException {
        return obj("id", type[0], "subtype", type[0], "name", type[1], "max_passengers", type[2],
                "max_luggage", type[3], "default", "any".equals(type[0]), "icon_url", baseUrl + "img/" + type[0] + ".png");
    }

    /** Drivers placed around the point; the time to arrive follows from the distance at 30 km/h. */
    private JSONObject nearbyDrivers(double lat, double lng) throws JSONException {
        JSONArray drivers = new JSONArray();
        for (Object[] driver : DRIVERS) {
            double dLat = lat + (Double) driver[0];
            double dLng = lng + (Double) driver[1];
            int minutes = 1 + (int) Math.round(distanceKm(new double[]{lat, lng}, new double[]{dLat, dLng}) / 0.5);
            Object[] type = VEHICLE_TYPES[0];
            for (Object[] candidate : VEHICLE_TYPES) {
                if (candidate[0].equals(driver[4])) {
                    type = candidate;
                }
            }
            drivers.put(obj("name", driver[2], "lat", dLat, "lng", dLng, "time_to_arrive_in_minutes", minutes,
                    "status", driver[3], "vehicle_type", vehicleType(type)));
        }
        return obj("drivers", drivers);
    }

    // ---------------------------------------------------------------- cards

    private JSONObject newCard(String number, int month, int year, String holder) {
        String digits = number.replaceAll("[\\s-]", "");
        if (!digits.matches("[0-9]{12,19}") || !luhn(digits)) {
            throw new IllegalArgumentException("The card number is not valid");
        }
        java.util.Calendar now = java.util.Calendar.getInstance();
        int thisMonth = now.get(java.util.Calendar.YEAR) * 12 + now.get(java.util.Calendar.MONTH) + 1;
        if (month < 1 || month > 12 || year * 12 + month < thisMonth) {
            throw new IllegalArgumentException("The card has expired");
        }
        String id = "c" + (nextId++);
        try {
            return obj("id", id, "token", "tok_" + id, "holder_name", holder.trim(),
                    "number", "**** **** **** " + digits.substring(digits.length() - 4),
                    "expiry_month", month, "expiry_year", year);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** Removes the card with this id or token; null if there is none. */
    private static JSONObject removeCard(List<JSONObject> list, String idOrToken) {
        for (int i = 0; i < list.size(); i++) {
            JSONObject card = list.get(i);
            if (card.optString("id").equals(idOrToken) || card.optString("token").equals(idOrToken)) {
                return list.remove(i);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- streets

    private static String address(int i) {
        Object[] street = STREETS[i];
        return street[0] + " " + street[1] + ", " + street[2] + " " + street[3] + ", Hungary";
    }

    /** A result in the form of Google's geocoding answer. */
    private static JSONObject geocodeResult(int i) {
        Object[] street = STREETS[i];
        try {
            JSONArray components = new JSONArray();
            components.put(component(street[1], "street_number"));
            components.put(component(street[0], "route"));
            components.put(component(street[3], "locality"));
            components.put(component(street[3], "administrative_area_level_1"));
            components.put(obj("long_name", "Hungary", "short_name", "HU", "types", new JSONArray().put("country")));
            components.put(component(street[2], "postal_code"));
            // The geometry holds only location, without the location_type and viewport that
            // Google's geocoding results include.
            return obj("formatted_address", address(i),
                    "geometry", obj("location", obj("lat", street[4], "lng", street[5])),
                    "address_components", components,
                    "place_id", "street-" + i,
                    "types", new JSONArray().put("street_address"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject component(Object name, String type) throws JSONException {
        return obj("long_name", name, "short_name", name, "types", new JSONArray().put(type));
    }

    private JSONObject reverseGeocode(double lat, double lng) throws JSONException {
        int nearest = -1;
        double best = MAX_GEOCODE_DISTANCE_KM;
        for (int i = 0; i < STREETS.length; i++) {
            double d = distanceKm(new double[]{lat, lng}, new double[]{(Double) STREETS[i][4], (Double) STREETS[i][5]});
            if (d <= best) {
                best = d;
                nearest = i;
            }
        }
        if (nearest < 0) {
            return obj("status", "ZERO_RESULTS", "results", new JSONArray());
        }
        // At most one result comes back: the nearest street within 3 km. Google usually returns
        // several results for a point, from its street address out to the locality and country.
        return obj("status", "OK", "results", new JSONArray().put(geocodeResult(nearest)));
    }

    /**
     * Streets whose address holds every word of the text, accents and case aside; the nearest
     * to "lat,lng" first when given. At most five.
     */
    private List<Integer> search(String text, String near) {
        List<Integer> found = new ArrayList<Integer>();
        String[] words = plain(text == null ? "" : text).split("[\\s,]+");
        for (int i = 0; i < STREETS.length; i++) {
            String address = plain(address(i));
            boolean all = words.length > 0 && !(words.length == 1 && words[0].isEmpty());
            for (String word : words) {
                all &= address.contains(word);
            }
            if (all) {
                found.add(i);
            }
        }
        // Matches are sorted strictly by distance from location, where Google uses location only
        // as a bias. The radius parameter is not read at all.
        if (near != null && near.split(",").length == 2) {
            final double[] point = {number(near.split(",")[0]), number(near.split(",")[1])};
            Collections.sort(found, new Comparator<Integer>() {
                @Override
                public int compare(Integer a, Integer b) {
                    return Double.compare(
                            distanceKm(point, new double[]{(Double) STREETS[a][4], (Double) STREETS[a][5]}),
                            distanceKm(point, new double[]{(Double) STREETS[b][4], (Double) STREETS[b][5]}));
                }
            });
        }
        return found.size() > 5 ? found.subList(0, 5) : found;
    }

    private static String plain(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.US).trim();
    }

    // ---------------------------------------------------------------- helpers

    /** lat, lng of a place's "location", null if it has none */
    private static double[] location(JSONObject place) {
        JSONObject location = place != null ? place.optJSONObject("location") : null;
        if (location == null || !location.has("lat") || !location.has("lng")) {
            return null;
        }
        return new double[]{location.optDouble("lat"), location.optDouble("lng")};
    }

    static double distanceKm(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(String.valueOf(text).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JSONObject obj(Object... keysAndValues) throws JSONException {
        JSONObject json = new JSONObject();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return json;
    }

    private static JSONObject error(String code, String message) {
        try {
            return obj("error", code, "message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
