/*
 * Stand-in for the forecast service (forecast.io) and the Places text search, which can't be had
 * here: one small HTTP server on 127.0.0.1 that computes each reply from the request and the
 * places in stubs/server/places.txt (forecasts of the nearest place, times counted from now;
 * searches match every word of the query in a place's name or address).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StandInServer {
    private final List<String[]> places = new ArrayList<>();
    private final HttpServer server;

    /** Starts the server on the given port (0: any free one) and points the app at it. */
    public StandInServer(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/server/places.txt"))) {
            if (!line.startsWith("#")) places.add(line.split("\\|"));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/forecast/", ex -> reply(ex, forecast(ex.getRequestURI().getPath().substring(10))));
        server.createContext("/place/textsearch/json", ex -> reply(ex, search(ex.getRequestURI().getRawQuery())));
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("forecast.url", base + "/forecast/");
        System.setProperty("places.url", base + "/place/");
    }

    public void stop() {
        server.stop(0);
    }

    /** "key/lat,lng": the nearest place's weather, the first step now and one an hour after. */
    private String forecast(String request) {
        String[] keyAndPoint = request.split("/");
        if (keyAndPoint.length != 2 || keyAndPoint[0].isEmpty()) return null;
        String[] point = keyAndPoint[1].split(",");
        double lat = Double.parseDouble(point[0]), lng = Double.parseDouble(point[1]);
        String[] nearest = places.get(0);
        for (String[] p : places) {
            if (distance(p, lat, lng) < distance(nearest, lat, lng)) nearest = p;
        }
        String[] steps = nearest[5].split(";");
        long now = System.currentTimeMillis() / 1000;
        // the hours start a minute on, so that a relative time rounded down reads whole hours
        StringBuilder hourly = new StringBuilder();
        for (int i = 1; i < steps.length; i++) {
            hourly.append(i > 1 ? "," : "").append(dataPoint(steps[i], now + 60 + i * 3600));
        }
        // The real reply also has timezone, offset and a daily block, none of which appear here.
        return "{\"latitude\":" + lat + ",\"longitude\":" + lng + ",\"currently\":" + dataPoint(steps[0], now)
                + ",\"hourly\":{\"data\":[" + hourly + "]}}";
    }

    private static double distance(String[] place, double lat, double lng) {
        return Math.pow(Double.parseDouble(place[2]) - lat, 2) + Math.pow(Double.parseDouble(place[3]) - lng, 2);
    }

    private static String dataPoint(String step, long time) {
        String[] v = step.split(" ");
        // The summary repeats the icon word here, whereas the real service's summary is readable
        // text, and this reply carries only these seven fields.
        return String.format(Locale.US, "{\"time\":%d,\"summary\":\"%s\",\"icon\":\"%s\",\"temperature\":%s,"
                + "\"windSpeed\":%s,\"precipIntensity\":%s,\"precipProbability\":%s}", time, v[0], v[0], v[1], v[2], v[3], v[4]);
    }

    /** "key=...&query=...": every place whose name or address holds each word of the query. */
    private String search(String query) throws IOException {
        String key = "", words = "";
        for (String param : query.split("&")) {
            String[] kv = param.split("=", 2);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
            if (kv[0].equals("key")) key = value;
            if (kv[0].equals("query")) words = value.toLowerCase(Locale.ROOT);
        }
        if (key.isEmpty()) return "{\"status\":\"REQUEST_DENIED\",\"results\":[]}";
        StringBuilder results = new StringBuilder();
        for (String[] p : places) {
            boolean all = true;
            for (String word : words.trim().split("\\s+")) {
                all &= (p[0] + " " + p[1]).toLowerCase(Locale.ROOT).contains(word);
            }
            if (all) {
                // These results carry no name field, which real Places text-search results do
                // carry; they hold only the address, location and types.
                results.append(results.length() > 0 ? "," : "").append("{\"formatted_address\":\"").append(p[1])
                        .append("\",\"geometry\":{\"location\":{\"lat\":").append(p[2]).append(",\"lng\":")
                        .append(p[3]).append("}},\"types\":[\"").append(p[4].replace(",", "\",\"")).append("\"]}");
            }
        }
        return "{\"status\":\"" + (results.length() > 0 ? "OK" : "ZERO_RESULTS") + "\",\"results\":[" + results + "]}";
    }

    /** A null reply is a refused request, told in JSON as the forecast service tells its errors. */
    private static void reply(HttpExchange ex, String json) throws IOException {
        byte[] body = (json != null ? json : "{\"code\":403,\"error\":\"Forbidden\"}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(json != null ? 200 : 403, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
