/*
 * Static helpers for the client: a JSON body handler, UUID and JSON parsing that return null on
 * malformed input, and reading an RSA public key from PEM text.
 */
package com.talvolio.resourcefulcosmetics;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.UUID;

public final class Utils {

    private static final Gson GSON = new Gson();

    public static HttpResponse.BodyHandler<JsonObject> jsonBodyHandler() {
        // Reads the whole body as UTF-8, then parses it, so malformed JSON gives a null JsonObject
        // instead of failing the request.
        return info -> HttpResponse.BodySubscribers.mapping(
                HttpResponse.BodySubscribers.ofString(StandardCharsets.UTF_8),
                body -> fromJsonOrNull(body, JsonObject.class)
        );
    }

    public static UUID parseUUID(String text) {
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static PublicKey readPemPublicKey(String pem) throws Exception {
        // Strips the armor lines and all whitespace, so the decoded bytes must form an X.509
        // SubjectPublicKeyInfo, or generatePublic throws.
        String base64 = pem.replaceAll("-----[A-Z ]+-----|\\s", "");
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    public static <T> T fromJsonOrNull(String json, Class<T> type) {
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
