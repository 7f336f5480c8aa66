/*
 * Immutable holder for the container ID of a DMN lookup, stored exactly as given.
 */
package com.wellato.adapter.redhatpam.request;

public class GetDMNsRequest {

    private final String containerId;

    public GetDMNsRequest(String containerId) {
        this.containerId = containerId;
    }

    public String getContainerId() {
        return containerId;
    }
}
