/*
 * Stand-in for the collector host that Tyrantdb posts to. It listens on a loopback port that the
 * OS picks, takes the identify, alias and event POSTs, URL-decodes their JSON, and records and
 * prints each with its method.
 */
package com.zenlelix.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CollectorServer {
    public static class Record {
        public final String method;
        public final JsonObject json;

        Record(String method, JsonObject json) {
            this.method = method;
            this.json = json;
        }

        /** The event name, or null for identify and alias. */
        public String name() {
            return json.has("name") ? json.get("name").getAsString() : null;
        }

        /** The properties, empty when the record has none. */
        public JsonObject properties() {
            return json.has("properties") ? json.getAsJsonObject("properties") : new JsonObject();
        }

        @Override
        public String toString() {
            return method + " " + json;
        }
    }

    private static final List<String> METHODS = Arrays.asList("identify", "alias", "event");

    private final HttpServer server;
    private final List<Record> records = new ArrayList<>();

    public CollectorServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The host to hand to Tyrantdb, ending with a slash. */
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring(1);
        int code = 404;
        if ("POST".equals(exchange.getRequestMethod()) && METHODS.contains(method)) {
            String body = URLDecoder.decode(read(exchange.getRequestBody()), "UTF-8");
            Record record = new Record(method, JsonParser.parseString(body).getAsJsonObject());
            System.out.println("collector <- " + record);
            synchronized (records) {
                records.add(record);
                records.notifyAll();
            }
            code = 200;
        }
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    public List<Record> records() {
        synchronized (records) {
            return new ArrayList<>(records);
        }
    }

    /** The records of one method and event name (null for any name) received so far. */
    public List<Record> records(String method, String name) {
        List<Record> found = new ArrayList<>();
        for (Record record : records()) {
            if (record.method.equals(method) && (name == null || name.equals(record.name()))) {
                found.add(record);
            }
        }
        return found;
    }

    /** Waits up to timeoutMillis until count records of that method and name have arrived. */
    public List<Record> await(String method, String name, int count, long timeoutMillis) throws InterruptedException {
        long end = System.nanoTime() + timeoutMillis * 1000000L;
        synchronized (records) {
            while (records(method, name).size() < count && System.nanoTime() < end) {
                records.wait(50);
            }
        }
        return records(method, name);
    }

    public void stop() {
        server.stop(0);
    }
}
