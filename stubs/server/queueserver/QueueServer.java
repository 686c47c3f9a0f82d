// Stand-in for the queue server's REST API v3: a small HTTP server on loopback (the JDK's
// com.sun.net.httpserver) with its state in memory, seeded from seed.json beside this file.
// It answers the calls of the app's _Asynctasks in the shapes the app parses. callNext is the
// business side's "call next", which the app never calls.
package queueserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fakes the queue service's REST API over HTTP on loopback, holding businesses, queues and turns
 * in memory after seeding them from seed.json. Each request passes through handle, which logs it,
 * answers image, not-found and injected-fault requests itself, then splits and decodes the path
 * for route, whose JSON object goes back with status 200, while a RuntimeException from routing
 * becomes a 400. The public methods callNext, restartSession, takeTurn and turnsOf read or change
 * the same state as route under the same lock, so a test can move a queue on while the app polls
 * it. The constructor is private, so instances come from start, and stop frees the port.
 */
public class QueueServer {

    /**
     * Searches without a name keep the businesses whose great-circle distance from the given point
     * is at most this many kilometres.
     */
    public static final double SEARCH_RADIUS_KM = 4;
    /** The API this server speaks; versionApi is the newest version it reports to clients. */
    public static final String API = "api/v3/";

    public static class Business {
        public String id, nombre, direccion;
        public double latitud, longitud;
        public final List<Queue> lineales = new ArrayList<>();
    }

    /**
     * numActual is the number being served, numSigs the waiting numbers in call order, and
     * lastNumber the highest number handed out, from which takeTurn counts on.
     */
    public static class Queue {
        public String id, nombre, letraLineal, publicidad;
        public boolean activo = true;
        public Business owner;
        public int numActual, tiempoEstimado, lastNumber;
        public final List<Integer> numSigs = new ArrayList<>();
        public String fechaInicio;
    }

    /**
     * estado starts at 1; callNext sets 2 on the turn whose number it serves and 3 on the one it
     * served before.
     */
    public static class Turn {
        public String id, device, tokenPush;
        public Queue queue;
        public int numero, estado = 1;
    }

    /**
     * Sent unchanged by GET clients/version; being public, it can be changed to report another
     * version.
     */
    public String versionApi = "3";
    /**
     * A LinkedHashMap keeps seed order, so GET negocios lists matches in the order of seed.json.
     */
    public final Map<String, Business> businesses = new LinkedHashMap<>();
    /**
     * Every queue of every business by id, for the lookups that paths and bodies make.
     */
    public final Map<String, Queue> queues = new LinkedHashMap<>();
    /**
     * Turns in the order taken; turnById and turnsOf scan it linearly.
     */
    public final List<Turn> turns = new ArrayList<>();
    /** A server fault: requests whose path (after the API's root) starts with this answer 500. */
    public String failingPath;
    /** How many of the waiting numbers a marker lists; the numbers after them wait outside its list. */
    public int markerListSize = Integer.MAX_VALUE;
    /** Every request as "METHOD path", in order. */
    public final List<String> requests = new ArrayList<>();

    private final HttpServer server;
    /**
     * Turn ids are strings counting up from "1000", apart from the per-queue numero.
     */
    private int nextTurnId = 1000;

    /**
     * Seeding comes before start so the first request already sees the seeded state; port 0 lets
     * the system pick a free port, which root reads back.
     */
    private QueueServer() throws IOException {
        seed();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on a free port of the loopback address. */
    public static QueueServer start() throws IOException {
        return new QueueServer();
    }

    public void stop() {
        server.stop(0);
    }

    public String root() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The value for _Global.URL_BASE_API. */
    public String baseUrl() {
        return root() + API;
    }

    /** The business calls the next number of a queue: it is served, the one served before passes. */
    public synchronized void callNext(String queueId) {
        // Example: numActual 5, numSigs [6, 7]: a turn 5 at estado 2 goes to 3, numActual becomes
        // 6, numSigs [7], and turn 6 goes to 2.
        Queue q = queues.get(queueId);
        // With no one waiting the current number stays and no turn changes.
        if (q.numSigs.isEmpty()) {
            return;
        }
        for (Turn t : turns) {
            if (t.queue == q && t.numero == q.numActual && t.estado == 2) {
                t.estado = 3;
            }
        }
        // remove(0) takes the index overload, dropping the first waiting number.
        q.numActual = q.numSigs.remove(0);
        for (Turn t : turns) {
            if (t.queue == q && t.numero == q.numActual) {
                t.estado = 2;
            }
        }
    }

    /** A new session of the queue: its start date changes and its numbers start again. */
    public synchronized void restartSession(String queueId, String fechaInicio) {
        // Turns already taken stay in turns with their old numbers; since lastNumber is 0, the
        // next takeTurn on this queue hands out 1.
        Queue q = queues.get(queueId);
        q.fechaInicio = fechaInicio;
        q.numActual = 0;
        q.lastNumber = 0;
        q.numSigs.clear();
    }

    /** Takes a turn as the app does; the answer is what POST turnos replies. */
    public synchronized Turn takeTurn(String device, String queueId) {
        // Example: lastNumber 14 gives numero 15, appended after the waiting numbers; tokenPush
        // stays null here and route fills it.
        Queue q = queues.get(queueId);
        Turn t = new Turn();
        t.id = String.valueOf(nextTurnId++);
        t.device = device;
        t.queue = q;
        t.numero = ++q.lastNumber;
        q.numSigs.add(t.numero);
        turns.add(t);
        return t;
    }

    /**
     * Returns a new list, so a caller may remove from turns while looping over it, as the DELETE
     * route does.
     */
    public synchronized List<Turn> turnsOf(String device) {
        List<Turn> result = new ArrayList<>();
        for (Turn t : turns) {
            if (t.device.equals(device)) {
                result.add(t);
            }
        }
        return result;
    }

    private void seed() throws IOException {
        // seed.json is read from this class's package on the classpath.
        try (InputStream in = QueueServer.class.getResourceAsStream("seed.json")) {
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            String fechaInicio = root.get("fecha_inicio").getAsString();
            for (JsonElement e : root.getAsJsonArray("negocios")) {
                JsonObject o = e.getAsJsonObject();
                Business b = new Business();
                b.id = o.get("id").getAsString();
                b.nombre = o.get("nombre").getAsString();
                b.direccion = o.get("direccion").getAsString();
                b.latitud = o.get("latitud").getAsDouble();
                b.longitud = o.get("longitud").getAsDouble();
                for (JsonElement qe : o.getAsJsonArray("lineales")) {
                    JsonObject qo = qe.getAsJsonObject();
                    Queue q = new Queue();
                    q.id = qo.get("id").getAsString();
                    q.nombre = qo.get("nombre").getAsString();
                    // Absent letra_lineal or publicidad become null, and json(Turn) then leaves
                    // those fields out.
                    q.letraLineal = qo.has("letra_lineal") ? qo.get("letra_lineal").getAsString() : null;
                    q.publicidad = qo.has("publicidad") ? qo.get("publicidad").getAsString() : null;
                    // A queue without activo counts as active.
                    q.activo = !qo.has("activo") || qo.get("activo").getAsBoolean();
                    q.owner = b;
                    q.numActual = qo.get("num_actual").getAsInt();
                    q.tiempoEstimado = qo.get("tiempo_estimado").getAsInt();
                    q.fechaInicio = fechaInicio;
                    for (JsonElement n : qo.getAsJsonArray("num_sigs")) {
                        q.numSigs.add(n.getAsInt());
                    }
                    // Example: num_actual 12 and num_sigs [13, 14] give lastNumber 14; empty
                    // num_sigs give 12; either way the next turn continues after it.
                    q.lastNumber = q.numSigs.isEmpty() ? q.numActual : q.numSigs.get(q.numSigs.size() - 1);
                    b.lineales.add(q);
                    queues.put(q.id, q);
                }
                businesses.put(b.id, b);
            }
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        // The whole body is read before any branch, so every route gets it as a string.
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        synchronized (this) {
            // Logged before any branch, so image, not-found, failing and bad requests are recorded
            // too.
            requests.add(method + " " + path);
        }
        try {
            if (path.startsWith("/img/")) {
                // The rest of the raw path names a resource beside this class; it is not
                // URL-decoded.
                try (InputStream in = QueueServer.class.getResourceAsStream(path.substring("/img/".length()))) {
                    if (in == null) {
                        // A missing image answers 404 with no body.
                        send(exchange, 404, "text/plain", new byte[0]);
                    } else {
                        send(exchange, 200, "image/png", readAll(in));
                    }
                }
                return;
            }
            String prefix = "/" + API;
            if (!path.startsWith(prefix)) {
                send(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // Checked on the raw path; for example failingPath "negocios" makes both GET and POST
            // negocios answer 500, and they still appear in requests.
            if (failingPath != null && path.startsWith(prefix + failingPath)) {
                send(exchange, 500, "text/html", "<html>Internal Server Error</html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // split drops trailing empty strings, so a trailing slash adds no segment; decoding
            // each segment after splitting keeps an encoded slash inside its own segment.
            String[] p = path.substring(prefix.length()).split("/");
            for (int i = 0; i < p.length; i++) {
                p[i] = URLDecoder.decode(p[i], "UTF-8");
            }
            JsonObject reply = route(method, p, body);
            send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            // Unknown routes, missing path segments, unparsable numbers, malformed bodies and
            // unknown queue ids all end here as 400.
            send(exchange, 400, "application/json", "{\"error\":\"bad request\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Holds the same lock as the public methods, and the calls it makes to turnsOf and takeTurn
     * re-enter it.
     */
    private synchronized JsonObject route(String method, String[] p, String body) {
        JsonObject reply = new JsonObject();
        String resource = p[0];
        // A bare "clients" path has no p[1] and ends as a 400.
        if (method.equals("GET") && resource.equals("clients") && p[1].equals("version")) {
            reply.addProperty("versionApi", versionApi);
        } else if (method.equals("GET") && resource.equals("turnos")) {
            // The segment is tried first as a turn id, then as a device, which gives a list
            // instead of a single turno.
            Turn byId = turnById(p[1]);
            if (byId != null) {
                reply.add("turno", json(byId));
            } else {
                JsonArray list = new JsonArray();
                for (Turn t : turnsOf(p[1])) {
                    list.add(json(t));
                }
                reply.add("turnos", list);
            }
        } else if (method.equals("GET") && resource.equals("negocios")) {
            // Latitude is segment 2, longitude segment 4 and the optional name segment 6; the
            // other segments are not read, and the coordinates must parse even for a name search.
            double lat = Double.parseDouble(p[2]);
            double lon = Double.parseDouble(p[4]);
            String name = p.length > 6 ? p[6].toLowerCase() : null;
            JsonArray list = new JsonArray();
            for (Business b : businesses.values()) {
                // A name search ignores distance and matches a case-insensitive substring of
                // nombre.
                boolean match = name != null ? b.nombre.toLowerCase().contains(name)
                        : distanceKm(lat, lon, b.latitud, b.longitud) <= SEARCH_RADIUS_KM;
                if (match) {
                    list.add(json(b));
                }
            }
            reply.add("negocios", list);
        } else if (method.equals("POST") && resource.equals("negocios")) {
            JsonArray list = new JsonArray();
            // Ids without a business are skipped; the reply follows the order of the body's list.
            for (JsonElement id : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("negocios")) {
                Business b = businesses.get(id.getAsString());
                if (b != null) {
                    list.add(json(b));
                }
            }
            reply.add("negocios", list);
        } else if (method.equals("POST") && resource.equals("turnos")) {
            // The body must hold a turnoapp object with bidinegocio (a queue id) and idusuarioapp;
            // tokenpush is optional.
            JsonObject order = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("turnoapp");
            Queue q = queues.get(order.get("bidinegocio").getAsString());
            // An inactive queue hands out no turn and replies errorInactivo instead of turno.
            if (!q.activo) {
                reply.addProperty("errorInactivo", "The queue " + q.id + " is not active");
            } else {
                Turn t = takeTurn(order.get("idusuarioapp").getAsString(), q.id);
                t.tokenPush = order.has("tokenpush") ? order.get("tokenpush").getAsString() : null;
                reply.add("turno", json(t));
            }
        } else if (method.equals("DELETE") && resource.equals("turnos") && p[2].equals("bidinegocios")) {
            // Loops over the copy from turnsOf so removals from turns leave the loop intact;
            // Integer.valueOf makes numSigs.remove drop the number by value, not by index. The
            // reply is an empty object.
            for (Turn t : turnsOf(p[1])) {
                if (t.queue.id.equals(p[3])) {
                    turns.remove(t);
                    t.queue.numSigs.remove(Integer.valueOf(t.numero));
                }
            }
        } else if (method.equals("GET") && resource.equals("turnomarcadors")) {
            // An unknown queue id makes marker throw, giving a 400.
            reply.add("turnoMarcador", marker(queues.get(p[1])));
        } else if (method.equals("POST") && resource.equals("turnomarcadors")) {
            JsonArray list = new JsonArray();
            for (JsonElement id : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("turnomarcadors")) {
                // JSON nulls and unknown ids are skipped rather than failing the request.
                if (!id.isJsonNull() && queues.containsKey(id.getAsString())) {
                    list.add(marker(queues.get(id.getAsString())));
                }
            }
            reply.add("turnoMarcadores", list);
        } else {
            throw new IllegalArgumentException(method + " " + resource);
        }
        return reply;
    }

    private Turn turnById(String id) {
        for (Turn t : turns) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }

    private JsonObject json(Business b) {
        JsonObject o = new JsonObject();
        o.addProperty("id", b.id);
        o.addProperty("nombre", b.nombre);
        o.addProperty("direccion", b.direccion);
        // Coordinates go out as strings, not JSON numbers.
        o.addProperty("latitud", String.valueOf(b.latitud));
        o.addProperty("longitud", String.valueOf(b.longitud));
        JsonArray lineales = new JsonArray();
        // Only the id and name of each queue are listed.
        for (Queue q : b.lineales) {
            JsonObject qo = new JsonObject();
            qo.addProperty("id", q.id);
            qo.addProperty("nombre", q.nombre);
            lineales.add(qo);
        }
        o.add("lineales", lineales);
        return o;
    }

    private JsonObject json(Turn t) {
        Queue q = t.queue;
        JsonObject owner = new JsonObject();
        owner.addProperty("id", q.owner.id);
        owner.addProperty("nombre", q.owner.nombre);
        JsonObject queue = new JsonObject();
        queue.addProperty("id", q.id);
        queue.addProperty("nombre", q.nombre);
        if (q.letraLineal != null) {
            queue.addProperty("letra_lineal", q.letraLineal);
        }
        queue.add("propietario", owner);

        JsonObject o = new JsonObject();
        o.addProperty("id", t.id);
        o.addProperty("numero", number(t.numero));
        o.addProperty("estado", t.estado);
        o.add("bidi_negocio", queue);
        // The queue's marker is embedded, so one turn reply also carries the current and waiting
        // numbers.
        o.add("turno_marcador", marker(q));
        if (q.publicidad != null) {
            JsonObject ads = new JsonObject();
            // "FREE" passes through as it is; any other value is prefixed with root(), so
            // "img/a.png" becomes a URL on this server that the /img/ branch serves.
            ads.addProperty("urlImgApp", q.publicidad.equals("FREE") ? q.publicidad : root() + q.publicidad);
            o.add("publicidad", ads);
        }
        return o;
    }

    private JsonObject marker(Queue q) {
        JsonObject m = new JsonObject();
        // The marker id is the queue id with an "m" in front.
        m.addProperty("id", "m" + q.id);
        m.addProperty("num_actual", number(q.numActual));
        JsonArray sigs = new JsonArray();
        // Example: markerListSize 2 and numSigs [8, 9, 10] list "008" and "009" only.
        for (int n : q.numSigs.subList(0, Math.min(markerListSize, q.numSigs.size()))) {
            sigs.add(number(n));
        }
        m.add("num_sigs", sigs);
        // Counts every waiting number, so with the example above it is "3" though two are listed.
        m.addProperty("num_cola", String.valueOf(q.numSigs.size()));
        m.addProperty("fecha_inicio", q.fechaInicio);
        m.addProperty("tiempo_estimado", String.valueOf(q.tiempoEstimado));
        return m;
    }

    private static String number(int n) {
        // Zero-padded to three digits: 7 gives "007"; 1234 stays "1234".
        return String.format("%03d", n);
    }

    /**
     * Haversine distance on a sphere of radius 6371 km.
     */
    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read gives -1 at the end of the stream, which stops the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpServer there is no body; closing the response stream then
        // completes the exchange.
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
