/*
 * Pairs a Base64 JSON payload with a Base64 signature. isSignedBy checks the signature with the
 * given key and algorithm, and asJson decodes the payload.
 */
package com.talvolio.resourcefulcosmetics;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;

public record SignedData(String data, String signature) {

    public JsonObject asJson() {
        byte[] decoded = Base64.getDecoder().decode(data);
        return Utils.fromJsonOrNull(new String(decoded, StandardCharsets.UTF_8), JsonObject.class);
    }

    public boolean isSignedBy(String algorithm, PublicKey key) throws Exception {
        Signature sig = Signature.getInstance(algorithm);
        sig.initVerify(key);
        // The signature is checked over the Base64 text as received, not over the decoded JSON
        // bytes.
        sig.update(data.getBytes(StandardCharsets.UTF_8));
        return sig.verify(Base64.getDecoder().decode(signature));
    }
}
