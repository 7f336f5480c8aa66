/*
 * Stand-in for the API of the integration platform that loads this adapter: the base of its
 * connection and login managers, each of which owns one HTTP client, made on first use.
 */
package com.wellato.adapter.commons.utils.events;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public abstract class AbstractConnectionManager {

    private CloseableHttpClient httpClient;

    public synchronized CloseableHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = HttpClients.createDefault();
        }
        return httpClient;
    }
}
