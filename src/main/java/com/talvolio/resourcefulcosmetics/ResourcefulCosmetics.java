/*
 * Talks to a cosmetics HTTP service and keeps three shared maps: bearer tokens per player, a
 * selection cache per player, and a catalogue of cosmetics deserialized by id. The create methods
 * load the catalogue and the initial selections once, and fetch a PEM public key when verification
 * is on. Per-player requests send the token stored by login; for a player with no session they
 * pass null. A selection changes after a successful set request, or through updateCosmetics, which
 * accepts only signed payloads that verify against the fetched key and have not expired.
 */
package com.talvolio.resourcefulcosmetics;

import com.google.gson.JsonObject;
import com.talvolio.resourcefulcosmetics.errors.BadRequestException;
import com.talvolio.resourcefulcosmetics.errors.ForbiddenException;
import com.talvolio.resourcefulcosmetics.errors.InternalServerException;
import com.talvolio.resourcefulcosmetics.errors.InvalidSignatureException;
import com.talvolio.resourcefulcosmetics.errors.NotFoundException;
import com.talvolio.resourcefulcosmetics.errors.UnauthorizedException;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;

/**
 * T is whatever the supplied deserializer builds from each catalogue entry.
 */
public class ResourcefulCosmetics<T> {

    private final CosmeticsHttp http;
    private final boolean usesVerification;

    /**
     * Values are stored as "Bearer <token>". Concurrent maps let several threads read and update
     * players at once.
     */
    private final Map<UUID, String> sessions = new ConcurrentHashMap<>();
    private final Map<UUID, UserCache> cache = new ConcurrentHashMap<>();
    private final Map<String, T> cosmetics = new ConcurrentHashMap<>();
    /**
     * Set only by create, when verification is on and the keys request succeeds. Otherwise it
     * stays null, and updateCosmetics then refuses.
     */
    private PublicKey publicKey;

    private ResourcefulCosmetics(String endpoint, boolean usesVerification) {
        this.http = new CosmeticsHttp(endpoint);
        this.usesVerification = usesVerification;
    }

    /**
     * Creates an instance without verification, so no key is fetched and updateCosmetics always
     * throws.
     */
    public static <T> ResourcefulCosmetics<T> create(String endpoint, BiFunction<String, JsonObject, T> deserializer, Consumer<Exception> initErrorHandler) {
        return create(endpoint, false, deserializer, initErrorHandler);
    }

    public static <T> ResourcefulCosmetics<T> create(String endpoint, boolean useVerification, BiFunction<String, JsonObject, T> deserializer, Consumer<Exception> initErrorHandler) {
        ResourcefulCosmetics<T> api = new ResourcefulCosmetics<>(endpoint, useVerification);

        // Any failure, including a non-200 status, goes to initErrorHandler and not to the caller.
        // The instance is still returned, possibly with a partial catalogue or no key.
        try {
            HttpResponse<JsonObject> response = api.http.get("cosmetics", Map.of(), Utils.jsonBodyHandler());

            if (response.statusCode() != 200) {
                throw new InternalServerException(response.statusCode());
            }

            JsonObject json = response.body();
            JsonObject users = json.getAsJsonObject("users");
            JsonObject cosmetics = json.getAsJsonObject("cosmetics");

            for (var entry : cosmetics.entrySet()) {
                // An entry the deserializer rejects is skipped, and the remaining entries still
                // load.
                try {
                    api.cosmetics.put(entry.getKey(), deserializer.apply(entry.getKey(), entry.getValue().getAsJsonObject()));
                } catch (Exception ignore) {
                }
            }

            for (var entry : users.entrySet()) {
                UUID uuid = Utils.parseUUID(entry.getKey());
                // A JSON null means no selection. Such users get no cache entry, and neither do
                // keys that Utils.parseUUID returns null for.
                String cosmetic = entry.getValue().isJsonNull() ? null : entry.getValue().getAsString();
                if (uuid != null && cosmetic != null) {
                    api.getCache(uuid).select(cosmetic);
                }
            }

            if (useVerification) {
                HttpResponse<String> verifyResponse = api.http.get("keys", Map.of(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                if (verifyResponse.statusCode() != 200) {
                    throw new InternalServerException(verifyResponse.statusCode());
                }
                api.publicKey = Utils.readPemPublicKey(verifyResponse.body());
            }
        } catch (Exception e) {
            initErrorHandler.accept(e);
        }

        return api;
    }

    private UserCache getCache(UUID userId) {
        // computeIfAbsent creates the entry atomically, so concurrent callers share one UserCache
        // per player.
        return this.cache.computeIfAbsent(userId, id -> new UserCache(new ArrayList<>(), null));
    }

    public void login(UUID uuid, String username, String serverId) throws Exception {
        HttpResponse<String> response = this.http.get(
                "authenticate",
                Map.of("x-minecraft-username", username, "x-minecraft-server", serverId),
                HttpResponse.BodyHandlers.ofString()
        );
        // A 200 body is the raw token; it replaces any earlier session for this uuid. On any other
        // status the sessions map is left unchanged.
        switch (response.statusCode()) {
            case (401) -> throw new UnauthorizedException();
            case (200) -> this.sessions.put(uuid, "Bearer %s".formatted(response.body()));
            default -> throw new InternalServerException(response.statusCode());
        }
    }

    public UserCache getCosmetics(UUID user, boolean allowFromCache) throws Exception {
        UserCache cache = getCache(user);
        // If allowFromCache is false or the cache is not yet populated, the server is asked. The
        // reply is merged into the same UserCache object that is returned.
        if (allowFromCache && cache.isPopulated()) {
            return cache;
        }

        HttpResponse<JsonObject> response = this.http.get("cosmetics/get", this.sessions.get(user), Utils.jsonBodyHandler());
        switch (response.statusCode()) {
            case (401) -> throw new UnauthorizedException();
            case (200) -> cache.update(response.body());
            default -> throw new InternalServerException(response.statusCode());
        }

        return cache;
    }

    public void updateCosmetics(SignedData data) throws Exception {
        if (!usesVerification) {
            throw new UnsupportedOperationException("This API instance does not use verification.");
        }

        if (this.publicKey == null) {
            throw new IllegalStateException("Verification key is not set.");
        }

        if (!data.isSignedBy("SHA256withRSA", publicKey)) {
            throw new InvalidSignatureException();
        }

        JsonObject json = data.asJson();

        // If a field is missing, json.get returns null and the next call throws
        // NullPointerException. An unparsable user is reported as an invalid signature.
        UUID user = Utils.parseUUID(json.get("user").getAsString());
        String selected = json.get("cosmetic").isJsonNull() ? null : json.get("cosmetic").getAsString();
        long exp = json.get("exp").getAsLong();

        if (user == null) {
            throw new InvalidSignatureException();
        }

        // exp is in epoch seconds. At 1,700,000,000,500 ms the current time is 1,700,000,000 s, so
        // an exp of 1,700,000,000 still passes and 1,699,999,999 fails.
        if (exp < System.currentTimeMillis() / 1000L) {
            throw new InvalidSignatureException("Signature has expired.");
        }

        // selected may be null, which clears the player's selection.
        getCache(user).select(selected);
    }

    /**
     * Same request as setAndGetCosmetic, with the signed payload discarded.
     */
    public void setCosmetic(UUID user, String cosmetic) throws Exception {
        setAndGetCosmetic(user, cosmetic);
    }

    public SignedData setAndGetCosmetic(UUID user, String cosmetic) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("cosmetic", cosmetic);

        HttpResponse<String> response = this.http.post(
                "cosmetics/set/%s".formatted(user.toString()),
                this.sessions.get(user),
                body,
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)
        );

        switch (response.statusCode()) {
            case (401) -> throw new UnauthorizedException();
            case (400) -> throw new BadRequestException();
            case (403) -> throw new ForbiddenException();
            case (200) -> {
                getCache(user).select(cosmetic);
                // The cache is updated before the body is read. The result is null when
                // verification is off or the body is null, and otherwise whatever
                // Utils.fromJsonOrNull yields.
                return usesVerification && response.body() != null ? Utils.fromJsonOrNull(response.body(), SignedData.class) : null;
            }
            default -> throw new InternalServerException(response.statusCode());
        }
    }

    public void claimCosmetic(UUID user, String code) throws Exception {
        HttpResponse<Void> response = this.http.get("cosmetics/redeem/%s".formatted(code), this.sessions.get(user));
        switch (response.statusCode()) {
            case (401) -> throw new UnauthorizedException();
            case (403) -> throw new ForbiddenException();
            case (404) -> throw new NotFoundException();
            // Refreshes from the server, bypassing the cache, so the redeemed cosmetic shows up.
            // That call can throw its own exceptions.
            case (200) -> getCosmetics(user, false);
            default -> throw new InternalServerException(response.statusCode());
        }
    }

    public T getSelectedCosmetic(UUID user) {
        // Reads the map directly rather than through getCache, so a lookup never creates an entry.
        UserCache cache = this.cache.get(user);
        if (cache == null) {
            return null;
        }

        String selected = cache.selected();
        if (selected == null) {
            return null;
        }

        // Also null when the selected id has no catalogue entry, for example one the deserializer
        // rejected.
        return cosmetics.get(selected);
    }

    /**
     * True once login has succeeded for the player; the class never removes entries from sessions.
     */
    public boolean hasSession(UUID user) {
        return this.sessions.containsKey(user);
    }

    public T getCosmetic(String id) {
        return cosmetics.get(id);
    }
}
