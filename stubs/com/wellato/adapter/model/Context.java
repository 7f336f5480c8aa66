/*
 * Stand-in for the API of the integration platform that loads this adapter: the context of one
 * service call. Its session context map is the one that holds the session tokens.
 */
package com.wellato.adapter.model;

import java.util.HashMap;
import java.util.Map;

public class Context {

    private final Map<String, Object> attributes = new HashMap<>();
    private final Map<String, Object> sessionContext = new HashMap<>();

    public void put(String key, Object value) {
        attributes.put(key, value);
    }

    public void putSessionToken(String key, Object value) {
        sessionContext.put(key, value);
    }

    public Object getSessionToken(String key) {
        return sessionContext.get(key);
    }

    public Map<String, Object> getSessionContext() {
        return sessionContext;
    }
}
