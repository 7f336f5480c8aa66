/*
 * Mutable description of one outbound HTTP call: a URL, an optional payload, an operation type,
 * and a header map that collects entries.
 */
package com.wellato.adapter.redhatpam.request;

import com.wellato.adapter.redhatpam.util.OperationType;

import java.util.HashMap;
import java.util.Map;

public class RequestBuilder {

    private String url;
    private String payload;
    private OperationType operationType;
    private final Map<String, String> headers;

    /**
     * Defaults to a GET with a null payload and no headers.
     */
    public RequestBuilder(String url) {
        this(url, null, OperationType.GET);
    }

    public RequestBuilder(String url, String payload, OperationType operationType) {
        this.url = url;
        this.payload = payload;
        this.operationType = operationType;
        headers = new HashMap<>();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public OperationType getOperationType() {
        return this.operationType;
    }

    public void setOperationType(OperationType operationType) {
        this.operationType = operationType;
    }

    /**
     * Returns the live map, not a copy, so a caller's changes show up in this builder.
     */
    public Map<String, String> getHeaders() {
        return this.headers;
    }

    /**
     * A later put for the same header name overwrites the earlier value; returning this lets calls
     * be chained.
     */
    public RequestBuilder withHeader(String name, String value) {
        this.headers.put(name, value);
        return this;
    }

    public RequestBuilder withHeaders(Map<String, String> requestHeaders) {
        this.headers.putAll(requestHeaders);
        return this;
    }

    @Override
    public String toString() {
        // Calls name() on operationType, so it must not be null when the builder is printed; a
        // null payload prints as "null".
        return String.format("URL: %s, payload: %s and operation type: %s.", this.url, this.payload,
                this.operationType.name());
    }

}
