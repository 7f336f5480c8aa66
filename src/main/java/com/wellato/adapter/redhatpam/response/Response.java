/*
 * Mutable wrapper around the raw backend response body text; the setter replaces the stored
 * string.
 */
package com.wellato.adapter.redhatpam.response;

public class Response {

    private String backendResponse;

    public Response(String backendResponse) {
        this.backendResponse = backendResponse;
    }

    public String getBackendResponse() {
        return backendResponse;
    }

    public void setBackendResponse(String response) {
        this.backendResponse = response;
    }

}
