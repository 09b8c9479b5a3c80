/*
 * Stand-in for the two servers the code talks to, which can't be had: the SDK's telematics web
 * service (https://api.telematics.example/api/ and the URLs it hands out) and the app's middleware
 * (https://backend.example/AppService/rest/). It serves both over TLS on port 443 with the
 * self-signed certificate in stubs/standin.p12; stubs/hosts maps both hosts to this machine.
 *
 * Everything it answers comes from what clients sent it, but for the dynamic config's speeds and
 * timeouts, which are fixed settings of its own; a signup needs a national id whose check
 * digits hold. The real scoring can't be had: a trip's
 * distance and events come plainly from its uploaded points (speed over 130 km/h, acceleration or
 * braking harder than 3 m/s^2), its score is 5 less one per event (at least 1), and the profile's
 * scores are 100 less 10 for each event of their kind per 100 km (counting at least 100 km).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    public static final String API = "https://api.telematics.example";
    private static final String PASSWORD = "changeit";
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    // Dynamic config handed to every device: speeds in km/h, timeouts in milliseconds
    private static final float SPEED_START = 15f;
    private static final float SPEED_STOP = 5f;
    private static final int TIMEOUT_START = 300000;
    private static final int TIMEOUT_STOP = 900000;

    private static final double HARD_ACCELERATION = 3.0; // m/s^2
    private static final double SPEEDING_KPH = 130.0;
    private static final double D1_DISTANCE_KM = 400.0;
    private static final int D2_TRIPS = 45;
    private static final int D2_DAYS = 90;

    private static StandInServer sRunning;

    /** What a device (one subscription) has sent and what is queued for it. */
    public static final class Device {
        public final String subscriptionId = "S" + UUID.randomUUID().toString().substring(0, 8);
        public final String token = UUID.randomUUID().toString();
        public final String tripKey = UUID.randomUUID().toString();
        public final List<Trip> trips = new ArrayList<Trip>();
        public final List<JsonObject> commands = new ArrayList<JsonObject>();
        public final List<String> acknowledged = new ArrayList<String>();
        public final List<byte[]> logs = new ArrayList<byte[]>();
        public final List<String> feedbacks = new ArrayList<String>();
        public final Map<String, String> data = new LinkedHashMap<String, String>();
        String name;
        String email;
        String nationalId;
        public String pushToken;
        /** The middleware's registration status: suspended or cancelled once the device acknowledged it. */
        String regStatus = "A";
    }

    /** An uploaded trip, with what its points show. */
    public static final class Trip {
        public final String id = UUID.randomUUID().toString();
        long start;
        long end;
        double distanceKm;
        final StringBuilder geometry = new StringBuilder();
        final JsonArray messages = new JsonArray();
        int speeding;
        int accelerations;
        int brakings;

        int score() {
            return Math.max(1, 5 - speeding - accelerations - brakings);
        }
    }

    private HttpsServer server;
    private final Map<String, Device> devicesByToken = new LinkedHashMap<String, Device>();
    public final List<String> errorReports = new ArrayList<String>();
    private int nextCommandId = 1;

    private StandInServer() {
    }

    /** Starts serving, with what it was sent before it went down; the same state each call. */
    public static synchronized StandInServer start() throws Exception {
        if (sRunning == null) {
            sRunning = new StandInServer();
        }
        if (sRunning.server == null) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/standin.p12"))) {
                keyStore.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keyManagers.getKeyManagers(), null, null);

            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", sRunning::handle);
            server.start();
            sRunning.server = server;
        }
        return sRunning;
    }

    /** Stops serving, as a server that is down; start() brings it back. */
    public static synchronized void stop() {
        if (sRunning != null && sRunning.server != null) {
            sRunning.server.stop(0);
            sRunning.server = null;
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in serving " + API + "/api/ and https://backend.example/AppService/rest/ on port 443");
    }

    // ================================================================
    // = Operator side: what the real service's staff would do
    // ================================================================

    /** Queues a command for the device; the callback, config and log URLs are this server's. */
    public synchronized void queueCommand(String subscriptionId, String type) {
        Device device = deviceBySubscription(subscriptionId);
        JsonObject command = new JsonObject();
        int id = nextCommandId++;
        command.addProperty("id", id);
        command.addProperty("type", type);
        JsonObject data = new JsonObject();
        data.addProperty("url", configLink(device));
        data.addProperty("callback_url", API + "/api/commands/" + id);
        data.addProperty("log_url", API + "/api/process_logs");
        command.add("data", data);
        device.commands.add(command);
    }

    public synchronized Device deviceBySubscription(String subscriptionId) {
        for (Device device : devicesByToken.values()) {
            if (device.subscriptionId.equals(subscriptionId)) {
                return device;
            }
        }
        return null;
    }

    // ================================================================
    // = Requests
    // ================================================================

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = gunzip(body);
            }
            String path = exchange.getRequestURI().getPath();
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
            synchronized (this) {
                if (host.startsWith("backend.example")) {
                    middleware(exchange, path.replaceFirst("^/AppService/rest/", ""), body);
                } else {
                    webService(exchange, path, body);
                }
            }
        } catch (Exception e) {
            send(exchange, 500, error(e.toString(), 18));
        }
    }

    private void webService(HttpExchange exchange, String path, byte[] body) throws IOException {
        String method = exchange.getRequestMethod();
        if (path.equals("/api/activate") && method.equals("POST")) {
            activate(exchange, json(body));
            return;
        }
        if (path.equals("/upload/trips") || path.equals("/api/process_logs")) {
            Device device = deviceByTripKey(exchange.getRequestHeaders().getFirst("Authorization"));
            if (device == null) {
                send(exchange, 401, error("could not authorise", 4));
            } else if (path.equals("/upload/trips")) {
                Trip trip = tripFrom(json(body));
                device.trips.add(trip);
                JsonObject created = new JsonObject();
                created.addProperty("trip_id", trip.id);
                send(exchange, 201, created);
            } else {
                device.logs.add(body);
                send(exchange, 201, new JsonObject());
            }
            return;
        }

        Device device = devicesByToken.get(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
        if (device == null) {
            send(exchange, 401, error("could not authorise", 4));
        } else if (path.equals(configPath(device))) {
            send(exchange, 200, dynamicConfig(device));
        } else if (path.startsWith("/api/commands/")) {
            acknowledge(exchange, device, path.substring("/api/commands/".length()));
        } else if (path.equals("/api/heartbeat")) {
            JsonObject heartbeat = new JsonObject();
            JsonArray commands = new JsonArray();
            for (JsonObject command : device.commands) {
                commands.add(command);
            }
            heartbeat.add("commands", commands);
            send(exchange, 200, heartbeat);
        } else if (path.equals("/api/data") && method.equals("PUT")) {
            for (Map.Entry<String, JsonElement> entry : json(body).entrySet()) {
                device.data.put(entry.getKey(), entry.getValue().getAsString());
            }
            send(exchange, 200, new JsonObject());
        } else if (path.equals("/api/trips")) {
            int count = Integer.parseInt(query(exchange, "count", "10"));
            JsonArray trips = new JsonArray();
            for (int i = device.trips.size() - 1; i >= 0 && trips.size() < count; i--) {
                trips.add(tripSummary(device.trips.get(i)));
            }
            send(exchange, 200, trips);
        } else if (path.startsWith("/api/trips/")) {
            Trip trip = tripById(device, path.substring("/api/trips/".length()));
            if (trip == null) {
                send(exchange, 404, error("resource not found", 10));
            } else {
                send(exchange, 200, tripDetail(exchange, trip));
            }
        } else if (path.equals("/api/profile")) {
            send(exchange, 200, profile(device));
        } else {
            send(exchange, 404, error("incorrect endpoint", 12));
        }
    }

    private void activate(HttpExchange exchange, JsonObject request) throws IOException {
        String email = string(request, "email");
        if (email == null) {
            send(exchange, 400, error("missing field: email", 1));
            return;
        }
        for (Device other : devicesByToken.values()) {
            if (email.equalsIgnoreCase(other.email)) {
                send(exchange, 403, error("email already registered", 8));
                return;
            }
        }
        Device device = newDevice(email);
        device.name = string(request, "name");
        exchange.getResponseHeaders().add("x-mydrive-deviceauthorizationtoken", device.token);
        exchange.getResponseHeaders().add("x-mydrive-subscriptionid", device.subscriptionId);
        exchange.getResponseHeaders().add("link", "<" + configLink(device) + ">");
        JsonObject response = new JsonObject();
        response.addProperty("Link", configLink(device));
        JsonObject user = new JsonObject();
        user.addProperty("name", device.name);
        user.addProperty("email", device.email);
        response.add("user_data", user);
        send(exchange, 200, response);
    }

    private void acknowledge(HttpExchange exchange, Device device, String id) throws IOException {
        for (JsonObject command : device.commands) {
            if (command.get("id").getAsString().equals(id)) {
                device.commands.remove(command);
                String type = command.get("type").getAsString();
                device.acknowledged.add(type);
                device.regStatus = type.equals("suspend") ? "S" : type.equals("terminate") ? "C" : type.equals("unsuspend") ? "A" : device.regStatus;
                send(exchange, 200, new JsonObject());
                return;
            }
        }
        send(exchange, 404, error("command not found", 11));
    }

    private void middleware(HttpExchange exchange, String path, byte[] body) throws IOException {
        JsonObject response = new JsonObject();
        response.add("errorMessage", null);
        if (path.equals("registration/signup")) {
            JsonObject request = json(body);
            for (String field : new String[] {"nationalId", "plateNo", "email"}) {
                if (string(request, field) == null) {
                    send(exchange, 200, failure("Eksik alan: " + field));
                    return;
                }
            }
            if (!validNationalId(string(request, "nationalId"))) {
                send(exchange, 200, failure("Geçersiz T.C. kimlik numarası"));
                return;
            }
            Device device = newDevice(string(request, "email"));
            device.nationalId = string(request, "nationalId");
            device.pushToken = string(request, "pushToken");
            response.addProperty("subscriptionId", device.subscriptionId);
            response.addProperty("subscriptionToken", device.token);
            response.add("deviceConfiguration", dynamicConfig(device));
            send(exchange, 200, response);
        } else if (path.startsWith("registration/profile/")) {
            Device device = deviceBySubscription(path.substring("registration/profile/".length()));
            if (device == null) {
                send(exchange, 200, failure("Abonelik bulunamadı"));
                return;
            }
            addDiscountStatus(device, response);
            send(exchange, 200, response);
        } else if (path.startsWith("feedbacks/")) {
            String text = string(json(body), "text");
            String subscriptionId = path.substring(path.lastIndexOf('/') + 1);
            Device device = deviceBySubscription(subscriptionId);
            if (text == null) {
                send(exchange, 200, failure("Eksik alan: text"));
            } else if (path.startsWith("feedbacks/errorreport/")) {
                errorReports.add(subscriptionId + ": " + text);
                send(exchange, 200, response);
            } else if (device == null) {
                send(exchange, 200, failure("Abonelik bulunamadı"));
            } else {
                device.feedbacks.add(text);
                send(exchange, 200, response);
            }
        } else {
            send(exchange, 404, failure("Bulunamadı: " + path));
        }
    }

    // ================================================================
    // = What the devices sent, worked out
    // ================================================================

    private Device newDevice(String email) {
        Device device = new Device();
        device.email = email;
        devicesByToken.put(device.token, device);
        return device;
    }

    private Device deviceByTripKey(String authorization) {
        if (authorization == null || !authorization.toLowerCase().startsWith("basic ")) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        String tripKey = credentials.substring(0, Math.max(0, credentials.indexOf(':')));
        for (Device device : devicesByToken.values()) {
            if (device.tripKey.equals(tripKey)) {
                return device;
            }
        }
        return null;
    }

    private static String configPath(Device device) {
        return "/config/" + device.subscriptionId;
    }

    private static String configLink(Device device) {
        return API + configPath(device);
    }

    private static JsonObject dynamicConfig(Device device) {
        JsonObject config = new JsonObject();
        config.addProperty("mydrive_host_page", configLink(device));
        config.addProperty("mydrive_speed_start", SPEED_START);
        config.addProperty("mydrive_speed_stop", SPEED_STOP);
        config.addProperty("mydrive_timeout_start", TIMEOUT_START);
        config.addProperty("mydrive_timeout_stop", TIMEOUT_STOP);
        config.addProperty("mydrive_trip_key", device.tripKey);
        config.addProperty("mydrive_trip_url", API + "/upload/trips");
        return config;
    }

    private static Trip tripFrom(JsonObject upload) {
        Trip trip = new Trip();
        trip.start = parseTime(string(upload, "ignition_on"));
        trip.end = parseTime(string(upload, "ignition_off"));
        double lastLat = 0, lastLng = 0, lastKph = 0;
        long lastTime = 0;
        boolean speeding = false;
        JsonArray points = upload.getAsJsonArray("data");
        for (int i = 0; i < points.size(); i++) {
            JsonObject point = points.get(i).getAsJsonObject();
            double lat = Double.parseDouble(string(point, "lat"));
            double lng = Double.parseDouble(string(point, "lng"));
            double kph = Double.parseDouble(string(point, "speed").replaceAll("[^0-9.\\-].*$", ""));
            long time = parseTime(string(point, "time"));
            trip.geometry.append(trip.geometry.length() == 0 ? "" : ",").append(lng).append(' ').append(lat);
            if (i > 0) {
                trip.distanceKm += haversineKm(lastLat, lastLng, lat, lng);
                double seconds = (time - lastTime) / 1000.0;
                double acceleration = seconds > 0 ? (kph - lastKph) / 3.6 / seconds : 0;
                if (acceleration > HARD_ACCELERATION) {
                    trip.accelerations++;
                    addMessage(trip, "acceleration", time, lat, lng);
                } else if (acceleration < -HARD_ACCELERATION) {
                    trip.brakings++;
                    addMessage(trip, "braking", time, lat, lng);
                }
            }
            if (kph > SPEEDING_KPH && !speeding) {
                trip.speeding++;
                addMessage(trip, "speed130kph", time, lat, lng);
            }
            speeding = kph > SPEEDING_KPH;
            lastLat = lat;
            lastLng = lng;
            lastKph = kph;
            lastTime = time;
        }
        return trip;
    }

    private static void addMessage(Trip trip, String type, long time, double lat, double lng) {
        JsonObject message = new JsonObject();
        message.addProperty("time", formatTime(time));
        message.addProperty("lng", lng);
        message.addProperty("lat", lat);
        message.addProperty("type", type);
        trip.messages.add(message);
    }

    private static JsonObject tripSummary(Trip trip) {
        JsonObject summary = new JsonObject();
        summary.addProperty("id", trip.id);
        summary.addProperty("start_time", formatTime(trip.start));
        summary.addProperty("end_time", formatTime(trip.end));
        summary.addProperty("distance", trip.distanceKm);
        summary.addProperty("score", trip.score());
        return summary;
    }

    private static JsonObject tripDetail(HttpExchange exchange, Trip trip) {
        JsonObject detail = tripSummary(trip);
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        detail.addProperty("simplified_geometry", query.contains("simplified_geometry=1") ? trip.geometry.toString() : "");
        detail.add("messages", query.contains("messages=1") ? trip.messages : new JsonArray());
        JsonObject summary = new JsonObject();
        summary.addProperty("acceleration", trip.accelerations);
        summary.addProperty("braking", trip.brakings);
        summary.addProperty("speed130kph", trip.speeding);
        detail.add("messages_summary", summary);
        return detail;
    }

    private static Trip tripById(Device device, String id) {
        for (Trip trip : device.trips) {
            if (trip.id.equals(id)) {
                return trip;
            }
        }
        return null;
    }

    private static JsonObject profile(Device device) {
        double distance = 0, speeding = 0, accelerations = 0, brakings = 0;
        for (Trip trip : device.trips) {
            distance += trip.distanceKm;
            speeding += trip.speeding;
            accelerations += trip.accelerations;
            brakings += trip.brakings;
        }
        double per100Km = 100.0 / Math.max(distance, 100.0);
        double pace = score(speeding * per100Km);
        double smoothness = score(accelerations * per100Km);
        double anticipation = score(brakings * per100Km);
        double aggression = score((accelerations + brakings) * per100Km);
        double consistency = score((speeding + accelerations + brakings) * per100Km);
        double expert = (pace + smoothness + anticipation + aggression + consistency) / 5;
        JsonObject profile = new JsonObject();
        profile.addProperty("distance", distance);
        profile.addProperty("ead", distance * expert / 100);
        profile.addProperty("expert", expert);
        profile.addProperty("aggression", aggression);
        profile.addProperty("anticipation", anticipation);
        profile.addProperty("consistency", consistency);
        profile.addProperty("pace", pace);
        profile.addProperty("smoothness", smoothness);
        profile.addProperty("trip_count", device.trips.size());
        return profile;
    }

    private static double score(double eventsPer100Km) {
        return Math.max(0, 100 - 10 * eventsPer100Km);
    }

    /**
     * The registration status (taken over by a later signup with the same national id, or as the
     * device's acknowledged commands left it) and the discount stages: 400 km first, then 45 trips
     * on 90 days.
     */
    private void addDiscountStatus(Device device, JsonObject response) {
        Device latest = device;
        for (Device other : devicesByToken.values()) {
            if (other.nationalId != null && other.nationalId.equals(device.nationalId)) {
                latest = other;
            }
        }
        double distance = 0;
        int d2Trips = 0;
        Set<String> d2Days = new HashSet<String>();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        for (Trip trip : device.trips) {
            if (distance >= D1_DISTANCE_KM) {
                d2Trips++;
                d2Days.add(day.format(trip.start));
            }
            distance += trip.distanceKm;
        }
        int status = distance < D1_DISTANCE_KM ? 1 : (d2Trips >= D2_TRIPS && d2Days.size() >= D2_DAYS ? 3 : 2);
        response.addProperty("regStatus", latest == device ? device.regStatus : "O");
        response.addProperty("d2days", d2Days.size());
        response.addProperty("d2tripCount", d2Trips);
        response.addProperty("discountStatus", status);
    }

    /** The national id's check digits: the tenth from the odd and even digits, the eleventh from all ten. */
    private static boolean validNationalId(String id) {
        if (!id.matches("[1-9][0-9]{10}")) {
            return false;
        }
        int[] d = new int[11];
        for (int i = 0; i < 11; i++) {
            d[i] = id.charAt(i) - '0';
        }
        int odd = d[0] + d[2] + d[4] + d[6] + d[8];
        int even = d[1] + d[3] + d[5] + d[7];
        int sum = odd + even + d[9];
        return ((odd * 7 - even) % 10 + 10) % 10 == d[9] && sum % 10 == d[10];
    }

    private static double haversineKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ================================================================
    // = Plumbing
    // ================================================================

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static long parseTime(String time) {
        try {
            return utc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parse(time).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    private static String formatTime(long time) {
        return utc("yyyy-MM-dd'T'HH:mm:ss'Z'").format(time);
    }

    private static String query(HttpExchange exchange, String name, String otherwise) {
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return otherwise;
    }

    private static JsonObject json(byte[] body) {
        JsonElement element = body.length == 0 ? null : JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() || value.getAsString().trim().isEmpty() ? null : value.getAsString();
    }

    private static JsonObject error(String message, int code) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        error.addProperty("code", code);
        return error;
    }

    private static JsonObject failure(String message) {
        JsonObject failure = new JsonObject();
        failure.addProperty("errorMessage", message);
        return failure;
    }

    private static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A log upload is a series of gzip members; GZIPInputStream reads them all. */
    private static byte[] gunzip(byte[] body) throws IOException {
        return readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
    }
}
