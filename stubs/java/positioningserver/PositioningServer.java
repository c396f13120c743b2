// Stand-in for the positioning server (not the real service): answers from the data file of known cells and access points; not part of the app.
package positioningserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the data file into maps of cells and access points, failing with the line number on an
 * unknown row or a bad number, and after start serves POSTs to one path on a local port until
 * stop. Each reply looks up the serving cell by its four numbers and each scanned MAC without
 * regard to case, counting the matched access points plus one for a known cell. A body without a
 * serving-cell object gets resultCode 400 inside an HTTP 200 answer.
 */
public class PositioningServer {
    public static final int PORT = 18080;

    private static final String PATH = "/api/v1/wifipos/pos";
    private static final String VERSION = "stub-1";

    private record Cell(double lat, double lon, int coverage) {
    }

    private record AccessPoint(double lat, double lon) {
    }

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, Cell> cells = new HashMap<>();
    private final Map<String, AccessPoint> accessPoints = new HashMap<>();
    private HttpServer server;

    public PositioningServer(Path dataFile) throws IOException {
        List<String> lines = Files.readAllLines(dataFile, StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\s*,\\s*");
            try {
                if (f[0].equals("cell") && f.length == 8) {
                    cells.put(cellKey(Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                            Long.parseLong(f[4])),
                            new Cell(Double.parseDouble(f[5]), Double.parseDouble(f[6]), Integer.parseInt(f[7])));
                } else if (f[0].equals("wifi") && f.length == 4) {
                    accessPoints.put(f[1].toLowerCase(Locale.ROOT),
                            new AccessPoint(Double.parseDouble(f[2]), Double.parseDouble(f[3])));
                } else {
                    throw new IOException(dataFile + ":" + (i + 1) + ": unknown row: " + line);
                }
            } catch (NumberFormatException e) {
                throw new IOException(dataFile + ":" + (i + 1) + ": bad number: " + line, e);
            }
        }
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) throws IOException {
        Path dataFile = Path.of(args.length > 0 ? args[0] : "stubs/positioning-server-data.csv");
        PositioningServer stub = new PositioningServer(dataFile);
        stub.start();
        System.out.println("Positioning server stand-in listening on http://localhost:" + PORT + PATH
                + " (data: " + dataFile + ")");
    }

    private static String cellKey(int mcc, int mnc, int rat, long gci) {
        return mcc + "/" + mnc + "/" + rat + "/" + gci;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange; InputStream in = exchange.getRequestBody()) {
            if (!exchange.getRequestMethod().equals("POST")) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            if (!exchange.getRequestURI().getPath().equals(PATH)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            ObjectNode reply = answer(in.readAllBytes());
            byte[] body = mapper.writeValueAsBytes(reply);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private ObjectNode answer(byte[] requestBody) {
        JsonNode request;
        try {
            request = mapper.readTree(requestBody);
        } catch (IOException e) {
            request = null;
        }
        JsonNode scan = request == null ? null : request.path("a7").path(0);
        JsonNode servingCell = scan == null ? null : scan.path("b4").path(0);
        if (servingCell == null || !servingCell.isObject()) {
            ObjectNode error = mapper.createObjectNode();
            error.put("resultCode", 400);
            error.put("message", "INVALID REQUEST");
            return error;
        }
        int rat = request.path("a3").asInt();
        int mcc = servingCell.path("c1").asInt();
        int mnc = servingCell.path("c2").asInt();
        long gci = servingCell.path("c5").asLong();

        ObjectNode entry = mapper.createObjectNode();
        entry.put("b6", rat);
        entry.put("b7", mcc);
        entry.put("b8", mnc);
        entry.put("b9", gci);
        Cell cell = cells.get(cellKey(mcc, mnc, rat, gci));
        if (cell != null) {
            entry.put("b10", cell.lat());
            entry.put("b11", cell.lon());
        }
        ArrayNode found = mapper.createArrayNode();
        for (JsonNode scanned : scan.path("b6")) {
            String mac = scanned.path("c9").asText();
            AccessPoint ap = accessPoints.get(mac.toLowerCase(Locale.ROOT));
            if (ap != null) {
                found.addObject().put("c1", mac).put("c2", ap.lat()).put("c3", ap.lon());
            }
        }
        entry.put("b12", found.size() + (cell != null ? 1 : 0));
        entry.set("b13", found);
        if (cell != null) {
            entry.put("b14", cell.coverage());
        }

        ObjectNode value = mapper.createObjectNode();
        value.set("a2", request.get("a4"));
        value.putArray("a4").add(entry);
        value.put("a5", VERSION);
        ObjectNode reply = mapper.createObjectNode();
        reply.put("resultCode", 0);
        reply.put("message", "REQUEST DONE SUCCESSFULLY");
        reply.set("value", value);
        return reply;
    }
}
