/*
 * Stand-in for the play-time control server that AntiAddictionService talks to. It listens on a
 * loopback port that the OS picks and computes every answer from its input: players from
 * players.properties, the config from playtime_config.json, the server time from its clock, and,
 * for play logs, the seconds of the posted spans summed per player and day.
 */
package com.zenlelix.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.function.LongSupplier;

public class PlayTimeServer {
    private static final int SECONDS_OF_DAY = 24 * 60 * 60;

    private final Properties players = new Properties();
    private final JsonObject config;
    private final LongSupplier clock;
    /** userId -> day -> seconds played */
    private final Map<String, Map<String, Long>> played = new HashMap<>();
    private final Gson gson = new Gson();
    private HttpServer server;
    private int port = 0;

    /** @param clock the server's time in epoch millis */
    public PlayTimeServer(LongSupplier clock) throws IOException {
        this.clock = clock;
        players.load(PlayTimeServer.class.getResourceAsStream("/players.properties"));
        config = JsonParser.parseReader(new InputStreamReader(
                PlayTimeServer.class.getResourceAsStream("/playtime_config.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        start();
    }

    /** Starts serving, on the same port as before after a stop. */
    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        port = server.getAddress().getPort();
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                respond(exchange, 400, "{}");
            }
        });
        server.start();
    }

    public synchronized void stop() {
        server.stop(0);
    }

    /** The base URL to hand to Skynet, ending with a slash. */
    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String body = CollectorServer.read(exchange.getRequestBody());
        Integer accountType = accountType(query.get("userId"));
        if (path.equals("/server-time")) {
            respond(exchange, 200, String.valueOf(clock.getAsLong()));
        } else if (path.equals("/config")) {
            respond(exchange, 200, config.toString());
        } else if (path.equals("/authorizations")) {
            String player = players.getProperty(JsonParser.parseString(body).getAsJsonObject().get("token").getAsString());
            if (player == null) {
                respond(exchange, 401, "{}");
                return;
            }
            String[] fields = player.split(",");
            JsonObject user = new JsonObject();
            user.addProperty("userId", fields[0]);
            user.addProperty("accountType", Integer.parseInt(fields[1]));
            user.addProperty("remainTime", playLogResult(fields[0], Integer.parseInt(fields[1])).get("remainTime").getAsInt());
            System.out.println("play-time server <- authorizations " + user);
            respond(exchange, 200, user.toString());
        } else if (path.equals("/play-logs") && accountType != null) {
            String userId = query.get("userId");
            JsonArray spans = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("playLogs").getAsJsonArray("serverTimes");
            synchronized (played) {
                for (JsonElement span : spans) {
                    long start = span.getAsJsonArray().get(0).getAsLong();
                    long end = span.getAsJsonArray().get(1).getAsLong();
                    if (end > start) {
                        played.computeIfAbsent(userId, k -> new HashMap<>()).merge(day(start * 1000), end - start, Long::sum);
                    }
                }
            }
            JsonObject result = playLogResult(userId, accountType);
            System.out.println("play-time server <- play-logs " + userId + " spans " + spans + " -> " + result);
            respond(exchange, 200, result.toString());
        } else {
            respond(exchange, 404, "{}");
        }
    }

    private Integer accountType(String userId) {
        for (String player : players.stringPropertyNames()) {
            String[] fields = players.getProperty(player).split(",");
            if (fields[0].equals(userId)) {
                return Integer.parseInt(fields[1]);
            }
        }
        return null;
    }

    /** The day's allowance less what was played, capped by the time to the night window. */
    private JsonObject playLogResult(String userId, int accountType) {
        JsonObject result = new JsonObject();
        result.addProperty("remainTime", 0);
        result.addProperty("restrictType", 0);
        if (accountType == 4) {
            return result;
        }
        long now = clock.getAsLong();
        JsonObject limits = config.getAsJsonObject("childProtectedConfig");
        boolean holiday = config.getAsJsonArray("holidays").contains(new JsonPrimitive(day(now)));
        int allowance = limits.get(accountType == 5 ? "noIdentifyTime" : holiday ? "childHolidayTime" : "childCommonTime").getAsInt();
        long playedToday;
        synchronized (played) {
            playedToday = played.getOrDefault(userId, new HashMap<>()).getOrDefault(day(now), 0L);
        }
        int toLimit = (int) (allowance - playedToday);
        int toNight = timeToNight(limits.get("nightStrictStart").getAsString(), limits.get("nightStrictEnd").getAsString(), now);
        int restrictType = toNight > toLimit ? 2 : 1;
        int remain = Math.min(Math.max(toLimit, 0), Math.max(toNight, 0));
        result.addProperty("remainTime", remain);
        result.addProperty("restrictType", restrictType);
        if (remain <= 0) {
            int type = accountType != 0 && accountType != 5 && restrictType == 1 ? 5 : 6;
            JsonObject texts = config.getAsJsonObject("tipTexts").getAsJsonObject(String.valueOf(accountType));
            if (texts != null && texts.has(String.valueOf(type))) {
                JsonArray text = texts.getAsJsonArray(String.valueOf(type));
                result.addProperty("title", text.get(0).getAsString());
                result.addProperty("description", text.get(1).getAsString().replace("${remaining}", String.valueOf(allowance / 60)));
            }
        }
        return result;
    }

    private static int timeToNight(String start, String end, long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        int now = calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
        int startSeconds = Integer.parseInt(start.substring(0, 2)) * 3600 + Integer.parseInt(start.substring(3)) * 60;
        int endSeconds = Integer.parseInt(end.substring(0, 2)) * 3600 + Integer.parseInt(end.substring(3)) * 60;
        boolean night = startSeconds > endSeconds ? now >= startSeconds || now < endSeconds : now >= startSeconds && now < endSeconds;
        return night ? 0 : (startSeconds - now + SECONDS_OF_DAY) % SECONDS_OF_DAY;
    }

    private static String day(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
