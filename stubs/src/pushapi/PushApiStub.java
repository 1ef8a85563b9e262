package pushapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * A stand-in for the push API, which can't be had here. It answers only the calls the library
 * makes, from a folder of JSON files: application.json, passes/<serial>.json ({"pass": …}) and
 * templates/<passbook id>.json ({"passbook": {"passStyle": …}}). Files are read on every request,
 * so a changed pass file is seen by the next call. Registrations are kept in memory per device.
 * Barcodes and images are plain PNGs made here; no barcode renderer is rebuilt.
 *
 * The JSON calls need the application key and secret as HTTP basic credentials (401 otherwise).
 * Images are served without them, as an image loader fetches a bare URL.
 */
public class PushApiStub {
    /** The timestamp text of "lastUpdated" and "passesUpdatedSince": UTC with milliseconds. */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /** Replaced by the base URL in every JSON file served, so image URLs can point here. */
    public static final String BASE_URL_PLACEHOLDER = "{base}";

    // The pass's own "lastUpdated" is the only key of that name in a pass file.
    private static final Pattern LAST_UPDATED = Pattern.compile("\"lastUpdated\"\\s*:\\s*\"([^\"]*)\"");

    private final File dataDir;
    private final String authorization;
    private final HttpServer server;
    private final List<String> requests = new ArrayList<>();
    private final List<String> bodies = new ArrayList<>();
    private final Map<String, Set<String>> registrations = new HashMap<>();

    /**
     * Starts the server on 127.0.0.1 with a free port, answering from dataDir.
     */
    public PushApiStub(File dataDir, String applicationKey, String applicationSecret) {
        this.dataDir = dataDir;
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((applicationKey + ":" + applicationSecret).getBytes(StandardCharsets.UTF_8));
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Every request received, in order, as "METHOD path" with the decoded path and query
     * (e.g. "GET /pass/registration/<device>?passesUpdatedSince=<ts>").
     */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    /**
     * The request bodies, in the same order as getRequests(); "" for a request without one.
     */
    public synchronized List<String> getBodies() {
        return new ArrayList<>(bodies);
    }

    /**
     * The serials registered for the device, in the order they were registered.
     */
    public synchronized Set<String> getRegistrations(String deviceId) {
        return new LinkedHashSet<>(registrations.getOrDefault(deviceId, new LinkedHashSet<>()));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        URI uri = exchange.getRequestURI();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(method + " " + uri.getPath() + (uri.getQuery() != null ? "?" + uri.getQuery() : ""));
        bodies.add(body);

        // Segments without the leading empty one: /pass/forserial/x gives [pass, forserial, x].
        String[] p = uri.getPath().substring(1).split("/");
        try {
            if (method.equals("GET") && p.length >= 4 && p[0].equals("pass") && p[1].equals("barcode")) {
                boolean square = p[2].equals("qr") || p[2].equals("aztec");
                send(exchange, 200, "image/png", square ? png(300, 300) : png(600, 150));
            } else if (method.equals("GET") && p.length >= 3 && p[0].equals("asset") && p[1].equals("file")) {
                send(exchange, 200, "image/png", png(600, 150));
            } else if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "text/plain", "wrong credentials");
            } else if (method.equals("GET") && p.length == 2 && p[0].equals("application") && p[1].equals("info")) {
                sendFile(exchange, new File(dataDir, "application.json"));
            } else if (method.equals("GET") && p.length == 3 && p[0].equals("pass") && p[1].equals("forserial")) {
                sendFile(exchange, passFile(p[2]));
            } else if (method.equals("GET") && p.length == 2 && p[0].equals("passbook")) {
                sendFile(exchange, new File(dataDir, "templates/" + p[1] + ".json"));
            } else if (p.length == 5 && p[0].equals("pass") && p[1].equals("registration") && p[3].equals("forserial")
                    && (method.equals("POST") || method.equals("DELETE"))) {
                changeRegistration(exchange, method.equals("POST"), p[2], p[4]);
            } else if (method.equals("GET") && p.length == 3 && p[0].equals("pass") && p[1].equals("registration")) {
                sendUpdatedSerials(exchange, p[2], uri.getQuery());
            } else {
                send(exchange, 404, "text/plain", "no such call");
            }
        } catch (ParseException e) {
            send(exchange, 500, "text/plain", e.getMessage());
        }
    }

    private void changeRegistration(HttpExchange exchange, boolean register, String deviceId, String serial) throws IOException {
        Set<String> serials = registrations.computeIfAbsent(deviceId, k -> new LinkedHashSet<>());
        if (register && passFile(serial).isFile()) {
            serials.add(serial);
            send(exchange, 200, "application/json", "{}");
        } else if (!register && serials.remove(serial)) {
            send(exchange, 200, "application/json", "{}");
        } else {
            send(exchange, 404, "text/plain", "no pass " + serial);
        }
    }

    /**
     * The device's registered serials whose pass lastUpdated is after passesUpdatedSince, or all
     * of them without it, with the current time as the next "lastUpdated".
     */
    private void sendUpdatedSerials(HttpExchange exchange, String deviceId, String query) throws IOException, ParseException {
        Date since = null;
        if (query != null && query.startsWith("passesUpdatedSince=")) {
            try {
                since = dateFormat().parse(query.substring("passesUpdatedSince=".length()));
            } catch (ParseException e) {
                send(exchange, 400, "text/plain", e.getMessage());
                return;
            }
        }
        StringBuilder serials = new StringBuilder();
        for (String serial : registrations.getOrDefault(deviceId, new LinkedHashSet<>())) {
            // A pass whose file is gone has no update to offer.
            if (!passFile(serial).isFile()) {
                continue;
            }
            Matcher lastUpdated = LAST_UPDATED.matcher(Files.readString(passFile(serial).toPath()));
            if (since == null || (lastUpdated.find() && dateFormat().parse(lastUpdated.group(1)).after(since))) {
                serials.append(serials.length() > 0 ? ", " : "").append('"').append(serial).append('"');
            }
        }
        send(exchange, 200, "application/json",
                "{\"lastUpdated\": \"" + dateFormat().format(new Date()) + "\", \"serialNumbers\": [" + serials + "]}");
    }

    private File passFile(String serial) {
        return new File(dataDir, "passes/" + serial + ".json");
    }

    private void sendFile(HttpExchange exchange, File file) throws IOException {
        if (file.isFile()) {
            send(exchange, 200, "application/json", Files.readString(file.toPath()).replace(BASE_URL_PLACEHOLDER, getBaseUrl()));
        } else {
            send(exchange, 404, "text/plain", "not found: " + file.getName());
        }
    }

    private static void send(HttpExchange exchange, int code, String contentType, String text) throws IOException {
        send(exchange, code, contentType + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * A light grey PNG with a dark frame; set pixel by pixel, so no display is needed.
     */
    private static byte[] png(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                boolean frame = x < 4 || y < 4 || x >= width - 4 || y >= height - 4;
                image.setRGB(x, y, frame ? 0x202020 : 0xDDDDDD);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
