/*
 * Serves requests from a JDK HttpServer bound to loopback on a port the system picks, read back
 * through getPort. The handlers share the event and config lists under the instance lock, and the
 * getters return copies. A non-POST request, unparsable JSON or any other RuntimeException gets
 * HTTP 400 with is_success set to false.
 */
package com.za.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

/**
 * Stand-in for the SDK's server (VisualDataRepository's SERVER), which can't be had here. It keeps
 * everything in memory and serves the three POST paths that the SDK calls, each answering
 * ResultData's JSON {is_success, msg, data}:
 * manager/queryVisualConf gives the saved config for app_key, sys, page_class_name and view_path,
 * or the query back with id "-1"; manager/appvisualconf stores a config (id "-1" gets a new id, a
 * known id replaces its config); manager/autopoint stores one uploaded event.
 * The SDK reaches it through the JVM settings http.proxyHost and http.proxyPort.
 */
public class StubServer {

    private static final String[] CONFIG_KEYS = {"app_key", "sys", "page_class_name", "view_path"};

    private final HttpServer server;
    private final List<JsonObject> events = new ArrayList<>();
    private final List<JsonObject> configs = new ArrayList<>();
    private int lastId = 0;

    public StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        route("/manager/queryVisualConf", this::query);
        route("/manager/appvisualconf", this::save);
        route("/manager/autopoint", this::store);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized List<JsonObject> getEvents() {
        return new ArrayList<>(events);
    }

    public synchronized List<JsonObject> getConfigs() {
        return new ArrayList<>(configs);
    }

    private synchronized JsonObject query(JsonObject query) {
        for (JsonObject config : configs) {
            if (matches(config, query)) {
                return config;
            }
        }
        query.addProperty("id", "-1");
        return query;
    }

    private synchronized JsonObject save(JsonObject config) {
        JsonElement id = config.get("id");
        if (id == null || "-1".equals(id.getAsString())) {
            config.addProperty("id", String.valueOf(++lastId));
        } else {
            configs.removeIf(saved -> saved.get("id").equals(id));
        }
        configs.add(config);
        return config;
    }

    private synchronized JsonObject store(JsonObject event) {
        events.add(event);
        return event;
    }

    private static boolean matches(JsonObject config, JsonObject query) {
        for (String key : CONFIG_KEYS) {
            if (!Objects.equals(config.get(key), query.get(key))) {
                return false;
            }
        }
        return true;
    }

    private void route(String path, UnaryOperator<JsonObject> handler) {
        server.createContext(path, exchange -> {
            JsonObject result = new JsonObject();
            int code = 200;
            try {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    throw new IllegalArgumentException("POST only");
                }
                JsonObject body = JsonParser.parseReader(new InputStreamReader(
                        exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
                result.addProperty("is_success", true);
                result.addProperty("msg", "ok");
                result.add("data", handler.apply(body));
            } catch (RuntimeException e) {
                code = 400;
                result.addProperty("is_success", false);
                result.addProperty("msg", String.valueOf(e.getMessage()));
            }
            answer(exchange, code, result);
        });
    }

    private static void answer(HttpExchange exchange, int code, JsonObject result) throws IOException {
        byte[] out = result.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
