/*
 * Runs each adapter service end to end against a KieServerStub that is started once for the class
 * on a free port. Calls go through a RedHatPAMConnectionManager with basic credentials and a
 * RedHatPAMLoginManager. The server and its baseUrl are static and shared by every test, while
 * each test instance builds its own adapter and managers from them. Answers come back as JSON
 * text, which the tests parse and then check field by field. The nested ManagerRules class covers
 * the token lifetime and the refusals of the connection check and the login.
 */
package com.wellato.adapter.redhatpam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.redhatpam.connection.RedHatPAMConnectionManager;
import com.wellato.adapter.redhatpam.connection.RedHatPAMLoginManager;
import com.wellato.adapter.redhatpam.exception.RedHatPAMAdapterException;

import java.time.Duration;
import java.util.Arrays;

import kieserver.KieServerStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/** One short test a job, through the adapter and its two managers, against the KIE server stand-in. */
class AnnotatedRedHatPAMAdapterTest {

    static final String USER = "kieserver";
    static final String PASSWORD = "kieserver1!";
    static final String C = "mortgages_1.0";
    static KieServerStub server;
    static String baseUrl;

    private final AnnotatedRedHatPAMAdapter adapter = new AnnotatedRedHatPAMAdapter();
    /**
     * JUnit creates the test instance after the static startServer has run, so baseUrl is already
     * set when this field is built.
     */
    private final RedHatPAMConnectionManager cm = connectionManager(USER, PASSWORD);
    /**
     * This manager is left with no login URL, client or user, so the services called with cm and
     * lm are authorized by cm's basic credentials.
     */
    private final RedHatPAMLoginManager lm = new RedHatPAMLoginManager();

    @BeforeAll
    static void startServer() throws Exception {
        // The server accepts only USER with PASSWORD and knows two containers in this order.
        // getKIEContainersListsTheServersContainers relies on that order when it expects
        // claims_1.0 at index 1.
        server = new KieServerStub(USER, PASSWORD, Arrays.asList(C, "claims_1.0"));
        // Port 0 lets the server pick any free port; the port it returns forms the base of every
        // endpoint and token URL below.
        baseUrl = "http://localhost:" + server.start(0);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /**
     * User and password may be null to build a manager with no basic credentials, which
     * tokenLoginSendsTheBearerTokenAndLogoutDropsIt uses.
     */
    static RedHatPAMConnectionManager connectionManager(String user, String password) {
        RedHatPAMConnectionManager manager = new RedHatPAMConnectionManager();
        manager.setEndPointUrl(baseUrl + KieServerStub.BASE_PATH);
        manager.setUsername(user);
        manager.setPassword(password);
        return manager;
    }

    /**
     * Points the login at the server's OpenID Connect token path as USER. A passkey other than
     * PASSWORD makes the token request fail, as aRefusedTokenRequestIs401WithCode9110 checks.
     */
    static RedHatPAMLoginManager loginManager(String passkey) {
        RedHatPAMLoginManager manager = new RedHatPAMLoginManager();
        manager.setLoginUrl(baseUrl + "/auth/realms/rhpam/protocol/openid-connect/token");
        manager.setClientId("kie-remote");
        manager.setUserId(USER);
        manager.setPasskey(passkey);
        return manager;
    }

    static JsonObject json(String text) {
        // Throws unless the text is a JSON object, so it only suits services that answer with an
        // object.
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private JsonObject task(long taskId) throws RedHatPAMAdapterException {
        // A null SLA flag leaves the SLA fields out of the answer, as
        // getTaskByIdGivesSlaFieldsOnlyWhenAsked shows.
        return json(adapter.getTaskById(String.valueOf(taskId), null, cm, lm, new Context()));
    }

    /** Starts a process and answers the id of its user task. */
    private long startedTask() throws RedHatPAMAdapterException {
        long process = adapter.startProcess(C, "Mortgage", null, cm, lm, new Context());
        // Takes the first entry of active-user-tasks.task-summary, so it expects the Mortgage
        // process to have an active user task as soon as it starts.
        return json(adapter.getProcessInstance(C, String.valueOf(process), null, cm, lm, new Context()))
                .getAsJsonObject("active-user-tasks").getAsJsonArray("task-summary").get(0).getAsJsonObject()
                .get("task-id").getAsLong();
    }

    private String startCase() throws RedHatPAMAdapterException {
        // startCase answers with a JSON string literal, so it is parsed and unquoted to get the
        // bare case id. The case data x=1 is what startCaseMakesACaseThatGetCaseInstanceReads
        // reads back.
        return JsonParser.parseString(adapter.startCase(C, "Claim", "{\"case-data\":{\"x\":1}}", cm, lm, new Context())).getAsString();
    }

    @Test
    void connectionCheckPassesWithTheRightCredentials() throws Exception {
        // The test passes if initialize throws nothing.
        cm.initialize(new Context());
    }

    @Test
    void tokenLoginSendsTheBearerTokenAndLogoutDropsIt() throws Exception {
        // With no basic credentials, the getKIEContainers call below can only be authorized by the
        // login manager's bearer token.
        RedHatPAMConnectionManager noCredentials = connectionManager(null, null);
        RedHatPAMLoginManager login = loginManager(PASSWORD);
        String token = (String) login.login().get("access_token");

        // Right after login, the token is still fresh, so refresh is expected to hand back the
        // same token without a new request.
        assertEquals(token, login.refresh(new Context()));
        assertTrue(adapter.getKIEContainers(new Context(), noCredentials, login).contains(C));
        // Once last_refresh is gone, refresh's validity check fails, and the call below is
        // expected to throw.
        login.getSecurityAttributesMap().remove("last_refresh");
        assertThrows(RedHatPAMAdapterException.class, () -> login.refresh(new Context()));
        // Logout sets the security attributes map to null, so the next refresh must fetch a new
        // token.
        login.logout();
        assertNull(login.getSecurityAttributesMap());
        // A failed validity check must not keep the read lock that the next token request waits on.
        assertNotEquals(token, assertTimeoutPreemptively(Duration.ofSeconds(5), () -> login.refresh(new Context())));
    }

    @Test
    void getKIEContainersListsTheServersContainers() throws Exception {
        // Index 1 is claims_1.0 because of the container order given in startServer.
        assertEquals("claims_1.0", json(adapter.getKIEContainers(new Context(), cm, lm)).getAsJsonObject("result")
                .getAsJsonObject("kie-containers").getAsJsonArray("kie-container").get(1).getAsJsonObject()
                .get("container-id").getAsString());
    }

    @Test
    void getDMNsListsTheContainersModels() throws Exception {
        assertEquals("SUCCESS", json(adapter.getDMNs(C, new Context(), cm, lm)).get("type").getAsString());
    }

    @Test
    void invokeDMNRuleEvaluatesTheContextOfTheModel() throws Exception {
        // The answer echoes the model name and the evaluated context under
        // result.dmn-evaluation-result.
        JsonObject result = json(adapter.invokeDMNRule(C, "ns", "Loan", "{\"age\":30}", cm, lm, new Context()))
                .getAsJsonObject("result").getAsJsonObject("dmn-evaluation-result");
        assertEquals("Loan", result.get("model-name").getAsString());
        assertEquals(30, result.getAsJsonObject("dmn-context").get("age").getAsInt());
    }

    @Test
    void startProcessKeepsItsVariablesForGetProcessInstance() throws Exception {
        // The variables JSON given at start must come back as the instance's variables.
        String id = String.valueOf(adapter.startProcess(C, "Mortgage", "{\"amount\":100}", cm, lm, new Context()));

        // A flag of "true" includes the variables, while null leaves the variables key out
        // entirely, as the next assertion checks.
        JsonObject withVars = json(adapter.getProcessInstance(C, id, "true", cm, lm, new Context()));
        assertEquals(100, withVars.getAsJsonObject("variables").get("amount").getAsInt());
        assertFalse(json(adapter.getProcessInstance(C, id, null, cm, lm, new Context())).has("variables"));
    }

    @Test
    void signalProcessInstanceMakesTheSignalAvailable() throws Exception {
        String id = String.valueOf(adapter.startProcess(C, "Mortgage", null, cm, lm, new Context()));

        assertEquals("Signal triggered successfully", adapter.signalProcessInstance(C, id, "Approve", "{\"ok\":true}", cm, lm, new Context()));
        // getAvailableSignals answers with raw JSON array text, and it is compared as a string, so
        // its exact spacing matters.
        assertEquals("[\"Approve\"]", adapter.getAvailableSignals(C, id, cm, lm, new Context()));
    }

    @Test
    void startCaseMakesACaseThatGetCaseInstanceReads() throws Exception {
        String caseId = startCase();

        JsonObject instance = json(adapter.getCaseInstance(C, caseId, cm, lm, new Context()));
        assertEquals("open", instance.get("case-status").getAsString());
        assertEquals(1, instance.getAsJsonObject("case-file").getAsJsonObject("case-data").get("x").getAsInt());
    }

    @Test
    void closeCaseInstanceClosesTheCaseWithItsComment() throws Exception {
        String caseId = startCase();

        assertEquals("Case closed successfully", adapter.closeCaseInstance(C, caseId, "done", cm, lm, new Context()));
        JsonObject instance = json(adapter.getCaseInstance(C, caseId, cm, lm, new Context()));
        assertEquals("closed", instance.get("case-status").getAsString());
        assertEquals("done", instance.get("case-comment").getAsString());
    }

    @Test
    void cancelCaseInstanceAbortsAndWithDestroyRemovesTheCase() throws Exception {
        String caseId = startCase();

        // A null destroy flag only aborts the case, which stays readable with status cancelled. A
        // flag of "true" then removes the case, so the next read fails with the backend's 404
        // carried in the exception.
        assertEquals("Case aborted successfully", adapter.cancelCaseInstance(C, caseId, null, cm, lm, new Context()));
        assertEquals("cancelled", json(adapter.getCaseInstance(C, caseId, cm, lm, new Context())).get("case-status").getAsString());
        adapter.cancelCaseInstance(C, caseId, "true", cm, lm, new Context());
        assertEquals(404, assertThrows(RedHatPAMAdapterException.class,
                () -> adapter.getCaseInstance(C, caseId, cm, lm, new Context())).getHttpStatusCode());
    }

    @Test
    void addDynamicTaskToCaseAddsANamedTask() throws Exception {
        String caseId = startCase();

        assertEquals("Dynamic task added successfully",
                adapter.addDynamicTaskToCase(C, caseId, "{\"name\":\"Review\"}", cm, lm, new Context()));
        // The dynamic task is expected as the first entry of case-tasks.task-summary.
        assertEquals("Review", json(adapter.getCaseInstance(C, caseId, cm, lm, new Context())).getAsJsonObject("case-tasks")
                .getAsJsonArray("task-summary").get(0).getAsJsonObject().get("task-name").getAsString());
    }

    @Test
    void taskStateChangesAreReadBackThroughGetTaskById() throws Exception {
        long id = startedTask();
        String t = String.valueOf(id);

        // Each step builds on the one before and is read back at once. Start makes the task
        // InProgress with john as owner. Stop returns it to Reserved, suspend and resume take it
        // through Suspended back to InProgress, and delegate hands it to mary. Complete, done as
        // mary, stores the output data.
        assertEquals("Task started successfully", adapter.startTask(C, t, "john", cm, lm, new Context()));
        assertEquals("InProgress", task(id).get("task-status").getAsString());
        assertEquals("john", task(id).get("task-actual-owner").getAsString());
        assertEquals("Task stopped successfully", adapter.stopTask(C, t, null, cm, lm, new Context()));
        assertEquals("Reserved", task(id).get("task-status").getAsString());
        assertEquals("Task suspended successfully", adapter.suspendTask(C, t, null, cm, lm, new Context()));
        assertEquals("Suspended", task(id).get("task-status").getAsString());
        assertEquals("Task resumed successfully", adapter.resumeTask(C, t, null, cm, lm, new Context()));
        assertEquals("InProgress", task(id).get("task-status").getAsString());
        assertEquals("Task delegated successfully", adapter.delegateTask(C, t, "john", "mary", cm, lm, new Context()));
        assertEquals("mary", task(id).get("task-actual-owner").getAsString());
        assertEquals("Task completed successfully", adapter.completeTask(C, t, "mary", "true", "{\"approved\":true}", cm, lm, new Context()));
        JsonObject completed = task(id);
        assertEquals("Completed", completed.get("task-status").getAsString());
        assertTrue(completed.getAsJsonObject("task-output-data").get("approved").getAsBoolean());

        // Skip and fail each need a fresh task, because the first task is already Completed.
        long other = startedTask();
        assertEquals("Task skipped successfully", adapter.skipTask(C, String.valueOf(other), null, cm, lm, new Context()));
        assertEquals("Obsolete", task(other).get("task-status").getAsString());
        long failing = startedTask();
        assertEquals("Task failed successfully", adapter.failTask(C, String.valueOf(failing), "john", "{\"reason\":\"x\"}", cm, lm, new Context()));
        assertEquals("Failed", task(failing).get("task-status").getAsString());
    }

    @Test
    void getTaskByIdGivesSlaFieldsOnlyWhenAsked() throws Exception {
        String t = String.valueOf(startedTask());

        // A flag of "true" adds task-sla-compliance to the answer, while null leaves it out.
        assertTrue(json(adapter.getTaskById(t, "true", cm, lm, new Context())).has("task-sla-compliance"));
        assertFalse(json(adapter.getTaskById(t, null, cm, lm, new Context())).has("task-sla-compliance"));
    }

    @Test
    void addCommentToTaskInstanceIsListedByGetCommentsByTaskId() throws Exception {
        String t = String.valueOf(startedTask());

        // The id answered here is the one the comment listing must show.
        long commentId = adapter.addCommentToTaskInstance(C, t, "{\"comment\":\"hi\"}", cm, lm, new Context());
        JsonObject comment = json(adapter.getCommentsByTaskId(C, t, cm, lm, new Context()))
                .getAsJsonArray("task-comment").get(0).getAsJsonObject();
        assertEquals(commentId, comment.get("comment-id").getAsLong());
        assertEquals("hi", comment.get("comment").getAsString());
    }

    @Test
    void createQueryDefinitionStoresAQueryThatRunQueryFilteredRunsPaged() throws Exception {
        // Two tasks exist, so getting exactly one row back shows the page size of 1 was applied.
        startedTask();
        startedTask();

        JsonObject definition = json(adapter.createQueryDefinition("tasks", "{\"expression\":\"select * from Task\"}", cm, lm, new Context()));
        assertEquals("tasks", definition.get("query-name").getAsString());
        // The builder and the last argument are null, page is "0" and pageSize is "1".
        assertEquals(1, json(adapter.runQueryFiltered("tasks", "UserTasks", null, "0", "1", null, cm, lm, new Context()))
                .getAsJsonArray("task-summary").size());
    }

    /** The rules of the connection check and of the token login. */
    @Nested
    class ManagerRules {

        /**
         * The two ages are 10 seconds apart, so the cut-off at three quarters of the token
         * lifetime the server grants must fall between them.
         */
        @Test
        void theTokenIsReusedUntilThreeQuartersOfItsLifetimeHavePassed() throws Exception {
            RedHatPAMLoginManager login = loginManager(PASSWORD);
            String token = login.refresh(new Context());

            refreshedSecondsAgo(login, 220);
            assertEquals(token, login.refresh(new Context()));
            refreshedSecondsAgo(login, 230);
            assertNotEquals(token, login.refresh(new Context()));
        }

        private void refreshedSecondsAgo(RedHatPAMLoginManager login, long seconds) {
            // Backdates last_refresh, stored as epoch milliseconds in text, which refresh reads to
            // judge the token's age.
            login.getSecurityAttributesMap().put("last_refresh", String.valueOf(System.currentTimeMillis() - seconds * 1000));
        }

        @Test
        void aRefusedTokenRequestIs401WithCode9110() {
            RedHatPAMAdapterException e = assertThrows(RedHatPAMAdapterException.class, () -> loginManager("wrong").login());
            assertEquals(401, e.getHttpStatusCode());
            assertEquals(9110, e.getErrorCode());
        }

        @Test
        void theConnectionCheckRefusesABlankEndpointAndAWrongPassword() {
            RedHatPAMConnectionManager blank = connectionManager(USER, PASSWORD);
            // A whitespace-only endpoint counts as missing and fails the property check.
            blank.setEndPointUrl(" ");
            assertEquals("All connection properties must be provided",
                    assertThrows(RedHatPAMAdapterException.class, () -> blank.initialize(new Context())).getMessage());

            RedHatPAMAdapterException e = assertThrows(RedHatPAMAdapterException.class,
                    () -> connectionManager(USER, "wrong").initialize(new Context()));
            assertEquals(401, e.getHttpStatusCode());
            assertEquals(9110, e.getErrorCode());
        }
    }
}
