/*
 * Stand-in for OpenWeatherMap's current-weather endpoint (GET /data/2.5/weather?lat=&lon=&units=),
 * for running the app's weather service on this machine. It is not OpenWeatherMap: it answers with
 * the observation of the place nearest to the asked point, read from observations.csv beside it,
 * in the units asked for (standard = Kelvin, metric = Celsius, imperial = Fahrenheit).
 *
 * Run: java stubs/openweathermap/OpenWeatherMapStandIn.java [port] [observations.csv]
 * It listens on 127.0.0.1 (port 0 picks a free one) and prints "listening on port N".
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OpenWeatherMapStandIn {

    record Observation(String place, double lat, double lon, int conditionId, String description, double celsius) {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/openweathermap/observations.csv");
        List<Observation> observations = new ArrayList<>();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split(",");
            observations.add(new Observation(f[0], Double.parseDouble(f[1]), Double.parseDouble(f[2]),
                    Integer.parseInt(f[3]), f[4], Double.parseDouble(f[5])));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/data/2.5/weather", exchange -> answer(exchange, observations));
        server.start();
        System.out.println("listening on port " + server.getAddress().getPort());
        System.out.flush();
    }

    private static void answer(HttpExchange exchange, List<Observation> observations) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                // Every key but lat, lon and units is ignored, appid included, so no API key is
                // needed here, unlike OpenWeatherMap, which answers 401 without a valid one.
                if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        double lat, lon;
        try {
            lat = Double.parseDouble(query.get("lat"));
            lon = Double.parseDouble(query.get("lon"));
        } catch (NullPointerException | NumberFormatException e) {
            send(exchange, 400, "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}");
            return;
        }
        Observation nearest = null;
        double best = Double.MAX_VALUE;
        for (Observation o : observations) {
            double d = distanceKm(lat, lon, o.lat(), o.lon());
            if (d < best) {
                best = d;
                nearest = o;
            }
        }
        String units = query.getOrDefault("units", "standard");
        double temp = switch (units) {
            case "metric" -> nearest.celsius();
            case "imperial" -> nearest.celsius() * 9 / 5 + 32;
            default -> nearest.celsius() + 273.15;
        };
        // The reply holds only coord, the weather id and description, main.temp, name and cod;
        // OpenWeatherMap's reply also has fields such as wind, humidity and sys.
        send(exchange, 200, String.format(Locale.ROOT,
                "{\"coord\":{\"lon\":%.4f,\"lat\":%.4f},\"weather\":[{\"id\":%d,\"description\":\"%s\"}],"
                        + "\"main\":{\"temp\":%.2f},\"name\":\"%s\",\"cod\":200}",
                lon, lat, nearest.conditionId(), nearest.description(), temp, nearest.place()));
    }

    /** Great-circle distance (haversine). */
    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
