/*
 * Checks the rules every adapter service shares, against one RecordingServer that is reset to 200
 * with {} before each test. Request counts show that input checks happen before any HTTP call. The
 * recorded Authorization header and query string show what goes out, and scripted non-2xx and 204
 * answers show how the adapter reports them.
 */
package com.wellato.adapter.redhatpam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellato.adapter.model.Context;
import com.wellato.adapter.redhatpam.connection.RedHatPAMConnectionManager;
import com.wellato.adapter.redhatpam.connection.RedHatPAMLoginManager;
import com.wellato.adapter.redhatpam.exception.RedHatPAMAdapterException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules every service rests on: inputs, auth headers, query values and backend answers. */
class ServiceRulesTest {

    static RecordingServer backend;

    private final AnnotatedRedHatPAMAdapter adapter = new AnnotatedRedHatPAMAdapter();
    /**
     * An unconfigured login manager, so it can supply no bearer token.
     */
    private final RedHatPAMLoginManager noLogin = new RedHatPAMLoginManager();

    @BeforeAll
    static void startBackend() throws Exception {
        backend = new RecordingServer();
    }

    @AfterAll
    static void stopBackend() {
        backend.stop();
    }

    @BeforeEach
    void answerOk() {
        backend.answer(200, "application/json", "{}");
    }

    private static RedHatPAMConnectionManager connectionManager(String user, String password) {
        RedHatPAMConnectionManager manager = new RedHatPAMConnectionManager();
        manager.setEndPointUrl(backend.url());
        manager.setUsername(user);
        manager.setPassword(password);
        return manager;
    }

    @Test
    void aBlankRequiredInputIsRefusedBeforeAnyCall() {
        // An unchanged request count afterwards proves the blank input was refused without
        // contacting the backend.
        int before = backend.requests;

        RedHatPAMAdapterException e = assertThrows(RedHatPAMAdapterException.class, () -> adapter.invokeDMNRule(
                "c", "ns", " ", "{}", connectionManager("u", "p"), noLogin, new Context()));
        assertEquals("Mandatory parameters for request are blank", e.getMessage());
        assertEquals(before, backend.requests);
    }

    @Test
    void basicCredentialsWinOverTheBearerTokenAndWithNeitherNoAuthorizationGoesOut() throws Exception {
        RedHatPAMLoginManager login = new RedHatPAMLoginManager();
        login.setLoginUrl(backend.url() + "/token");
        login.setClientId("client");
        login.setUserId("u");
        login.setPasskey("p");

        adapter.getKIEContainers(new Context(), connectionManager("a", "b"), login);
        // The header is built from the connection manager's basic credentials, even though the
        // login manager here could fetch a token.
        assertEquals("Basic YTpi", backend.lastAuthorization);
        adapter.getKIEContainers(new Context(), connectionManager(null, null), noLogin);
        // With no user, no password and an unconfigured login manager, no Authorization header is
        // sent at all.
        assertNull(backend.lastAuthorization);
    }

    @Test
    void anAnswerOutside2xxThrowsWithTheBackendsStatusAndBody() {
        backend.answer(409, "application/json", "{\"msg\":\"conflict\"}");
        RedHatPAMAdapterException json = assertThrows(RedHatPAMAdapterException.class,
                () -> adapter.getDMNs("c", new Context(), connectionManager("u", "p"), noLogin));
        assertEquals(409, json.getHttpStatusCode());
        // The backend's status is kept, and its raw body ends the exception message, for a JSON
        // body and for a plain-text one alike.
        assertTrue(json.getMessage().endsWith("{\"msg\":\"conflict\"}"));

        backend.answer(503, "text/plain", "down for maintenance");
        RedHatPAMAdapterException text = assertThrows(RedHatPAMAdapterException.class,
                () -> adapter.getDMNs("c", new Context(), connectionManager("u", "p"), noLogin));
        assertEquals(503, text.getHttpStatusCode());
        assertTrue(text.getMessage().endsWith("down for maintenance"));
    }

    @Test
    void noContentGivesAnEmptyObject() throws Exception {
        // The answer is 204 with no content type and no body, for which the adapter is expected to
        // return "{}".
        backend.answer(204, null, null);

        assertEquals("{}", adapter.getCaseInstance("c", "CASE-1", connectionManager("u", "p"), noLogin, new Context()));
    }

    @Test
    void blankQueryValuesAreLeftOutOfTheUri() throws Exception {
        adapter.completeTask("c", "7", " ", null, null, connectionManager("u", "p"), noLogin, new Context());
        // The blank third argument is dropped, leaving no query string at all.
        assertNull(backend.lastUri.getQuery());

        adapter.runQueryFiltered("q", "UserTasks", "", null, "2", null, connectionManager("u", "p"), noLogin, new Context());
        String query = backend.lastUri.getQuery();
        // The mapper and pageSize are kept, while the empty builder and the null page are left
        // out. Checking "page=" tells a page parameter apart from pageSize.
        assertTrue(query.contains("mapper=UserTasks") && query.contains("pageSize=2"));
        assertFalse(query.contains("builder") || query.contains("page="));
    }
}
