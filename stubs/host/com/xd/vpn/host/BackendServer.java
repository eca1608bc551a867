// Stand-in for the app's backend server, on 127.0.0.1: answers the form POSTs of initialization
// ("initialize") and the connect-timeout report ("err_ip"), and serves the images it names.
package com.xd.vpn.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackendServer {

    public static final Path DATA = Path.of("stubs/host/initialize.json");
    public static final Path IMAGE = Path.of("stubs/host/flag.png");
    private static final Properties SECRETS = new Properties();

    static {
        try (InputStream in = BackendServer.class.getResourceAsStream("/openvpn/security/traffic/secrets.properties")) {
            SECRETS.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The answer's plain form, read from initialize.json; a test may change it before a request. */
    public final JSONObject data;
    /** The form parameters of every POST received, in order. */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    /** The ip of every err_ip report received. */
    public final List<String> errIps = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public BackendServer() throws Exception {
        data = new JSONObject(Files.readString(DATA));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static String secret(String name) {
        return SECRETS.getProperty(name);
    }

    /** Encrypts as com.xd.vpn.Crypto decrypts: AES/CBC, key SHA-256 of the key text, IV MD5 of the IV text. */
    public static String encrypt(String key, String text, String iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES"),
                    new IvParameterSpec(MessageDigest.getInstance("MD5").digest(iv.getBytes(StandardCharsets.UTF_8))));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A domain for the app's "domains" setting, encrypted like its built-in lists. */
    public static String encryptDomain(String url) {
        return encrypt(secret("6b31befad7677733e059a85c054ab242"), url, secret("1638981481c62dd3532f0cfd36d508c7"));
    }

    /** As MainActivity.decrypt reads it. */
    private static String encryptConfig(String text) {
        return encrypt(secret("6c3d12496023c7b8f44f9d4b78073052") + "openvpnMainActivity", text,
                "thisToast" + secret("b6f7c0641e3c52571cbb84317fd8ebf0"));
    }

    private static String joined(String a, String b, String c) {
        return secret(a) + "." + secret(b) + "." + secret(c);
    }

    public static String authToken(Date date) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((secret("c5d08ef8553f769fda6bfac862dfe22d")
                + format.format(date) + secret("4bdda24007dd13a75e890bdac2bd893d")).getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        for (byte b : digest) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (exchange.getRequestMethod().equals("GET")) {
                // Every GET gets flag.png, whatever path it names.
                send(exchange, 200, "image/png", Files.readAllBytes(IMAGE));
                return;
            }
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts.length == 2) {
                    form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
                }
            }
            requests.add(form);
            JSONObject answer;
            // The token is computed for the current UTC hour, so a request signed just before the
            // hour turns and handled after it gets Wrong auth.
            if (!authToken(new Date()).equals(form.get("auth"))) {
                answer = new JSONObject().put("result", "error").put("body", "Wrong auth");
            } else if ("err_ip".equals(form.get("command"))) {
                errIps.add(form.get("ip"));
                answer = new JSONObject().put("result", "success");
            } else {
                // Every command other than err_ip, including a missing one, gets the initialize
                // answer.
                answer = initializeAnswer(form.getOrDefault("lang", "en"));
            }
            send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject initializeAnswer(String lang) throws Exception {
        // The base URL and port go in before encrypting, so the app's engines reach this server.
        JSONObject answer = new JSONObject(data.toString().replace("${base}", url().substring(0, url().length() - 1))
                .replace("${port}", String.valueOf(server.getAddress().getPort())));
        JSONObject languages = (JSONObject) answer.remove("languages");
        // A language missing from the data gives an empty lang_content, not the English entry.
        answer.put("lang_content", languages.optJSONObject(lang) != null ? languages.getJSONObject(lang) : new JSONObject());
        JSONArray servers = answer.getJSONArray("server_list");
        for (int i = 0; i < servers.length(); i++) {
            JSONObject entry = servers.getJSONObject(i);
            entry.put("config", encryptConfig(entry.getString("config")));
            entry.put("ray_config", encrypt(joined("c5d08ef8553f769fda6bfac862dfe22d", "fc96fdf7c6c6fa130dfdbc406b26e68a",
                    "294ef20e05970de0c3cecab7e7456f65"), encryptConfig(entry.getString("ray_config")),
                    joined("fb39e04e45558c0481b428be4277f04c", "f592b0b72720d22def62f7f174831e74", "0907a9e8d3d05cafbb0ed6e92b26a932")));
            entry.put("data_tunnel", encrypt(joined("4c0a51c7cda8932593d21e274efd1dff", "0cd0ec5955f325c7587f7bda4554bcd6",
                    "1638981481c62dd3532f0cfd36d508c7"), encryptConfig(entry.get("data_tunnel").toString()),
                    joined("5c61c34891ec5879f6d658a16cf14e99", "92a03cf1fe62000e7ec664610003135c", "fe85113606297a309881305f512359e7")));
        }
        return answer;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
