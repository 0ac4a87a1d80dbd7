package vkapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Small working replacement for VK's API server, which can't be had here. It answers the SDK's
 * form-encoded POSTs to https://api.vk.com/method/users.get from the users in
 * stubs/vkapi/users.json; any other method, unknown id or token gets VK's error form. The JVM
 * reaches it through -Djdk.net.hosts.file=stubs/hosts and takes its key and its trust from
 * stubs/vkapi/api.p12 (javax.net.ssl.keyStore and trustStore), as the pom's argLine sets them.
 */
public class ApiServer {

    private static HttpsServer server;

    public static void start() throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/method/", ApiServer::handle);
        server.start();
    }

    public static void stop() {
        server.stop(0);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        // Only the form body is parsed, so parameters in the URL's query string are ignored here,
        // unlike VK's API, which also takes them there.
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        byte[] answer;
        try {
            answer = answer(exchange.getRequestURI().getPath().substring("/method/".length()), params).toString().getBytes(UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /** users.get: each of user_ids, or without them the user of access_token, with the asked fields. */
    private static JSONObject answer(String method, Map<String, String> params) throws IOException, JSONException {
        if (!method.equals("users.get")) return error(3, "Unknown method passed", method, params);
        JSONArray users = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/vkapi/users.json")), UTF_8));
        String ids = params.get("user_ids");
        JSONArray found = new JSONArray();
        for (String id : ids == null ? new String[]{null} : ids.split(",")) {
            JSONObject user = null;
            for (int i = 0; i < users.length(); i++) {
                JSONObject candidate = users.getJSONObject(i);
                if (id == null ? candidate.getString("token").equals(params.get("access_token"))
                        : candidate.getString("id").equals(id.trim())) user = candidate;
            }
            if (user == null) return id == null ? error(5, "User authorization failed: invalid access_token", method, params)
                    : error(113, "Invalid user id", method, params);
            JSONObject out = new JSONObject().put("id", user.get("id"))
                    .put("first_name", user.get("first_name")).put("last_name", user.get("last_name"));
            for (String field : params.getOrDefault("fields", "").split(",")) {
                if (user.has(field) && !field.equals("token")) out.put(field, user.get(field));
            }
            found.put(out);
        }
        return new JSONObject().put("response", found);
    }

    private static JSONObject error(int code, String message, String method, Map<String, String> params) throws JSONException {
        JSONArray echo = new JSONArray().put(new JSONObject().put("key", "method").put("value", method));
        for (Map.Entry<String, String> param : params.entrySet()) {
            echo.put(new JSONObject().put("key", param.getKey()).put("value", param.getValue()));
        }
        return new JSONObject().put("error", new JSONObject()
                .put("error_code", code).put("error_msg", message).put("request_params", echo));
    }
}
