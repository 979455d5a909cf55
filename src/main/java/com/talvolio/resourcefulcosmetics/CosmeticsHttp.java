/*
 * Sends blocking HTTP requests to one base address through a single shared java.net.http client.
 * Every request goes through request(), which resolves the caller's relative path against the base
 * URI and adds an Authorization header only when one is given; the caller's BodyHandler decides
 * how the body is read.
 */
package com.talvolio.resourcefulcosmetics;

import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

public class CosmeticsHttp {

    private final HttpClient client = HttpClient.newHttpClient();
    private final URI endpoint;

    public CosmeticsHttp(String endpoint) {
        this.endpoint = URI.create(endpoint);
    }

    private HttpRequest.Builder request(String path, String auth) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(this.endpoint.resolve(path));
        if (auth != null) {
            builder.header("Authorization", auth);
        }
        return builder;
    }

    public <T> HttpResponse<T> get(String path, Map<String, String> headers, HttpResponse.BodyHandler<T> handler) throws Exception {
        HttpRequest.Builder builder = request(path, null);
        headers.forEach(builder::header);
        return this.client.send(builder.build(), handler);
    }

    public <T> HttpResponse<T> get(String path, String auth, HttpResponse.BodyHandler<T> handler) throws Exception {
        return this.client.send(request(path, auth).build(), handler);
    }

    /**
     * Discards the body, so the caller gets only the status and headers.
     */
    public HttpResponse<Void> get(String path, String auth) throws Exception {
        return get(path, auth, HttpResponse.BodyHandlers.discarding());
    }

    public <T> HttpResponse<T> post(String path, String auth, JsonObject body, HttpResponse.BodyHandler<T> handler) throws Exception {
        HttpRequest request = request(path, auth)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        return this.client.send(request, handler);
    }
}
