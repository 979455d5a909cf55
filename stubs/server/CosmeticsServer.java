// Stand-in for the Resourceful Cosmetics server, which can't be had here: it serves the protocol
// from the data file's state in memory. `authenticate` stands in for the Minecraft session check
// by accepting the players that the data file names.
package server;

import com.google.gson.*;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.UTF_8;

public class CosmeticsServer {

    private final Map<String, String> sessions = new HashMap<>();
    private final KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    private final JsonObject data;
    private final HttpServer server;

    public CosmeticsServer(int port, String dataFile) throws Exception {
        data = JsonParser.parseString(Files.readString(Path.of(dataFile))).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        new CosmeticsServer(Integer.parseInt(args[0]), args[1]);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String arg = path.substring(path.lastIndexOf('/') + 1);
        Headers headers = exchange.getRequestHeaders();
        JsonElement player = data.getAsJsonObject("players").get(String.valueOf(headers.getFirst("x-minecraft-username")));
        String user = sessions.get(String.valueOf(headers.getFirst("Authorization")));
        JsonObject users = data.getAsJsonObject("users");
        JsonArray owned = user == null ? null : data.getAsJsonObject("owned").getAsJsonArray(user);
        JsonObject answer = new JsonObject();
        String body = "";
        int status = 200;
        try {
            if (path.equals("cosmetics")) {
                answer.add("users", users);
                answer.add("cosmetics", data.get("cosmetics"));
            } else if (path.equals("keys")) {
                body = "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(keys.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----";
            } else if (path.equals("authenticate") && player != null) {
                body = UUID.randomUUID().toString();
                sessions.put("Bearer " + body, player.getAsString());
            } else if (user == null) {
                status = 401;
            } else if (path.equals("cosmetics/get")) {
                answer.add("cosmetics", owned);
                answer.add("selected", users.get(user));
            } else if (path.startsWith("cosmetics/set/")) {
                JsonElement cosmetic = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), UTF_8)).getAsJsonObject().get("cosmetic");
                boolean none = cosmetic.isJsonNull();
                if (!none && !data.getAsJsonObject("cosmetics").has(cosmetic.getAsString())) {
                    status = 400;
                } else if (!arg.equals(user) || !none && !owned.contains(cosmetic)) {
                    status = 403;
                } else {
                    users.add(user, cosmetic);
                    if (none) {
                        users.remove(user);
                    }
                    JsonObject proof = new JsonObject();
                    proof.addProperty("user", user);
                    proof.add("cosmetic", cosmetic);
                    proof.addProperty("exp", System.currentTimeMillis() / 1000 + 300);
                    String signed = Base64.getEncoder().encodeToString(proof.toString().getBytes(UTF_8));
                    Signature signature = Signature.getInstance("SHA256withRSA");
                    signature.initSign(keys.getPrivate());
                    signature.update(signed.getBytes(UTF_8));
                    answer.addProperty("data", signed);
                    answer.addProperty("signature", Base64.getEncoder().encodeToString(signature.sign()));
                }
            } else if (path.startsWith("cosmetics/redeem/") && data.getAsJsonObject("codes").has(arg)) {
                JsonElement cosmetic = data.getAsJsonObject("codes").get(arg);
                if (owned.contains(cosmetic)) {
                    status = 403;
                } else {
                    owned.add(cosmetic);
                }
            } else {
                status = 404;
            }
        } catch (Exception e) {
            status = 500;
        }
        byte[] bytes = (answer.size() > 0 ? answer.toString() : body).getBytes(UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
