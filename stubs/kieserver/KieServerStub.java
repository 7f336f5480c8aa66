/*
 * Stand-in for a KIE server and for the OpenID Connect token endpoint of its sign-in server. A KIE
 * server is a whole engine and is not rebuilt: this plain stand-in keeps in memory what the calls
 * tell it (process instances, their user tasks and signals, cases, comments, query definitions)
 * and answers from that. No DMN model is deployed in it, and an evaluation answers its input back.
 *
 * Usage: KieServerStub <port> <user> <password> <containerId>...   (listens on loopback)
 */
package kieserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class KieServerStub {

    public static final String BASE_PATH = "/kie-server/services/rest/server";
    private static final int TOKEN_LIFETIME_SECONDS = 300;

    private final String basicCredentials;
    private final String user;
    private final String password;
    private final Set<String> containers;
    private final Set<String> tokens = new HashSet<>();
    private final Map<Long, JsonObject> processInstances = new LinkedHashMap<>();
    private final Map<Long, JsonObject> tasks = new LinkedHashMap<>();
    private final Map<String, JsonObject> cases = new LinkedHashMap<>();
    private final Map<String, JsonObject> queries = new HashMap<>();
    private long lastId;
    private long lastCaseNumber;
    private HttpServer server;

    public KieServerStub(String user, String password, Collection<String> containers) {
        this.user = user;
        this.password = password;
        this.basicCredentials = "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.containers = new LinkedHashSet<>(containers);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("Usage: KieServerStub <port> <user> <password> <containerId>...");
            System.exit(2);
        }
        KieServerStub stub = new KieServerStub(args[1], args[2], Arrays.asList(args).subList(3, args.length));
        int port = stub.start(Integer.parseInt(args[0]));
        System.out.println("KIE server stand-in on http://localhost:" + port + BASE_PATH);
    }

    /** Listens on loopback; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** An answer: a status and a JSON body, or no body when it is null. */
    private static final class Reply {
        final int status;
        final JsonElement body;

        Reply(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }
    }

    private static final Reply NO_CONTENT = new Reply(204, null);

    /** A refused call, answered with its status and a JSON body. */
    private static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = route(exchange, body);
        } catch (Refusal refusal) {
            JsonObject failure = new JsonObject();
            failure.addProperty("type", "FAILURE");
            failure.addProperty("msg", refusal.getMessage());
            reply = new Reply(refusal.status, failure);
        }
        if (reply.body == null) {
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(reply.status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private Reply route(HttpExchange exchange, String body) {
        URI uri = exchange.getRequestURI();
        String method = exchange.getRequestMethod();
        String path = uri.getRawPath();
        if (path.matches("/auth/realms/[^/]+/protocol/openid-connect/token") && method.equals("POST")) {
            return issueToken(decode(body));
        }
        if (!path.startsWith(BASE_PATH)) {
            throw new Refusal(404, "No such resource: " + path);
        }
        authorize(exchange.getRequestHeaders().getFirst("Authorization"));
        Map<String, String> query = decode(uri.getRawQuery());
        List<String> p = new ArrayList<>();
        for (String segment : path.substring(BASE_PATH.length()).split("/")) {
            if (!segment.isEmpty()) {
                p.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
            }
        }
        String call = method + " " + String.join("/", p);
        if (on(call, "GET ")) {
            return success("Kie Server info", serverInfo());
        } else if (on(call, "GET containers")) {
            return success("List of created containers", containerList());
        } else if (on(call, "GET containers/*/dmn")) {
            return success("Models successfully retrieved from container '" + container(p.get(1)) + "'", dmnModels());
        } else if (on(call, "POST containers/*/dmn")) {
            container(p.get(1));
            return success("OK from container '" + p.get(1) + "'", evaluate(object(body)));
        } else if (on(call, "POST containers/*/processes/instances/*/signal/*")) {
            // The signal is only recorded with its data; a real KIE server delivers it to the
            // process instance, which may then move on.
            processInstance(p.get(1), p.get(4)).getAsJsonArray("signals").add(signal(p.get(6), body));
            return NO_CONTENT;
        } else if (on(call, "GET containers/*/processes/instances/*/signals")) {
            return new Reply(200, signalNames(processInstance(p.get(1), p.get(4))));
        } else if (on(call, "GET containers/*/processes/instances/*")) {
            return new Reply(200, renderProcessInstance(processInstance(p.get(1), p.get(4)), "true".equals(query.get("withVars"))));
        } else if (on(call, "POST containers/*/processes/*/instances")) {
            return new Reply(201, new JsonPrimitive(startProcess(container(p.get(1)), p.get(3), optionalObject(body))));
        } else if (on(call, "GET containers/*/cases/instances/*")) {
            return new Reply(200, renderCase(caseInstance(p.get(1), p.get(4))));
        } else if (on(call, "POST containers/*/cases/instances/*")) {
            closeCase(caseInstance(p.get(1), p.get(4)), body);
            return NO_CONTENT;
        } else if (on(call, "DELETE containers/*/cases/instances/*")) {
            cancelCase(caseInstance(p.get(1), p.get(4)), "true".equals(query.get("destroy")));
            return NO_CONTENT;
        } else if (on(call, "POST containers/*/cases/instances/*/tasks")) {
            addDynamicTask(caseInstance(p.get(1), p.get(4)), object(body));
            return NO_CONTENT;
        } else if (on(call, "POST containers/*/cases/*/instances")) {
            return new Reply(201, new JsonPrimitive(startCase(container(p.get(1)), p.get(3), optionalObject(body))));
        } else if (on(call, "PUT containers/*/tasks/*/states/*")) {
            changeTaskState(task(p.get(1), p.get(3)), p.get(5), query, body);
            return NO_CONTENT;
        } else if (on(call, "POST containers/*/tasks/*/comments")) {
            return new Reply(201, new JsonPrimitive(addComment(task(p.get(1), p.get(3)), object(body))));
        } else if (on(call, "GET containers/*/tasks/*/comments")) {
            return new Reply(200, comments(task(p.get(1), p.get(3))));
        } else if (on(call, "GET queries/tasks/instances/*")) {
            return new Reply(200, renderTask(task(null, p.get(3)), "true".equals(query.get("withSLA"))));
        } else if (on(call, "POST queries/definitions/*")) {
            return new Reply(201, defineQuery(p.get(2), object(body)));
        } else if (on(call, "POST queries/definitions/*/filtered-data")) {
            return new Reply(200, runQuery(p.get(2), query));
        }
        throw new Refusal(404, "No such resource: " + method + " " + path);
    }

    /** Whether the call (method and path below the base) has this shape, where * stands for one segment. */
    private static boolean on(String call, String shape) {
        return call.matches(shape.replace("*", "[^/]+"));
    }

    private void authorize(String authorization) {
        if (authorization == null) {
            throw new Refusal(401, "Unauthorized: no credentials");
        }
        if (authorization.equals(basicCredentials)) {
            return;
        }
        if (authorization.startsWith("Bearer ") && tokens.contains(authorization.substring("Bearer ".length()))) {
            return;
        }
        throw new Refusal(401, "Unauthorized: credentials refused");
    }

    private Reply issueToken(Map<String, String> form) {
        // Any realm in the path and any non-blank client_id pass here, and no client secret is
        // read; a real OpenID Connect sign-in server refuses a realm or client it does not know.
        if (!"password".equals(form.get("grant_type")) || isBlank(form.get("client_id"))
                || !user.equals(form.get("username")) || !password.equals(form.get("password"))) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "invalid_grant");
            return new Reply(401, error);
        }
        // A token issued here stays accepted for as long as the stub runs, although expires_in
        // says 300 seconds; a real OpenID Connect server stops accepting an access token once it
        // has expired.
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", token);
        answer.addProperty("expires_in", TOKEN_LIFETIME_SECONDS);
        answer.addProperty("token_type", "Bearer");
        return new Reply(200, answer);
    }

    private static Reply success(String message, JsonObject result) {
        JsonObject answer = new JsonObject();
        answer.addProperty("type", "SUCCESS");
        answer.addProperty("msg", message);
        answer.add("result", result);
        return new Reply(200, answer);
    }

    /**
     * A real KIE server's info also reports its version and capabilities; in this stub it holds
     * only a fixed id and the number of containers given at start.
     */
    private JsonObject serverInfo() {
        JsonObject info = new JsonObject();
        info.addProperty("id", "kie-server-stand-in");
        info.addProperty("containers", containers.size());
        JsonObject result = new JsonObject();
        result.add("kie-server-info", info);
        return result;
    }

    private JsonObject containerList() {
        JsonArray list = new JsonArray();
        for (String id : containers) {
            JsonObject container = new JsonObject();
            container.addProperty("container-id", id);
            container.addProperty("status", "STARTED");
            list.add(container);
        }
        JsonObject wrapper = new JsonObject();
        wrapper.add("kie-container", list);
        JsonObject result = new JsonObject();
        result.add("kie-containers", wrapper);
        return result;
    }

    private static JsonObject dmnModels() {
        JsonObject models = new JsonObject();
        models.add("models", new JsonArray());
        JsonObject result = new JsonObject();
        result.add("dmn-model-info-list", models);
        return result;
    }

    private static JsonObject evaluate(JsonObject request) {
        JsonObject evaluation = new JsonObject();
        evaluation.add("model-namespace", request.get("model-namespace"));
        evaluation.add("model-name", request.get("model-name"));
        evaluation.add("dmn-context", request.has("dmn-context") ? request.get("dmn-context") : new JsonObject());
        evaluation.add("messages", new JsonArray());
        JsonObject result = new JsonObject();
        result.add("dmn-evaluation-result", evaluation);
        return result;
    }

    /**
     * Any process id starts an instance here, and each instance gets exactly one Ready task; a
     * real KIE server refuses a process id that is not deployed in the container and creates
     * whatever user tasks its process definition reaches.
     */
    private long startProcess(String containerId, String processId, JsonObject variables) {
        long id = ++lastId;
        JsonObject instance = new JsonObject();
        instance.addProperty("process-instance-id", id);
        instance.addProperty("process-id", processId);
        instance.addProperty("container-id", containerId);
        instance.addProperty("process-instance-state", 1);
        instance.add("variables", variables == null ? new JsonObject() : variables);
        instance.add("signals", new JsonArray());
        processInstances.put(id, instance);
        newTask(containerId, processId + " task", instance, "task-process-instance-id", "process-instance-id");
        return id;
    }

    /** A new user task in status Ready, held by the process instance or case that owns it. */
    private JsonObject newTask(String containerId, String name, JsonObject owner, String ownerKey, String ownerIdKey) {
        long id = ++lastId;
        JsonObject task = new JsonObject();
        task.addProperty("task-id", id);
        task.addProperty("task-name", name);
        task.addProperty("task-status", "Ready");
        task.addProperty("task-container-id", containerId);
        task.add(ownerKey, owner.get(ownerIdKey));
        task.add("task-comments", new JsonArray());
        tasks.put(id, task);
        if (!owner.has("task-ids")) {
            owner.add("task-ids", new JsonArray());
        }
        owner.getAsJsonArray("task-ids").add(id);
        return task;
    }

    private static JsonObject signal(String name, String data) {
        JsonObject signal = new JsonObject();
        signal.addProperty("name", name);
        signal.add("data", isBlank(data) ? null : json(data));
        return signal;
    }

    /**
     * Gives the names of the signals sent so far, each once; on a real KIE server this call lists
     * the signals the instance can take at that moment.
     */
    private static JsonArray signalNames(JsonObject instance) {
        Set<String> names = new LinkedHashSet<>();
        for (JsonElement signal : instance.getAsJsonArray("signals")) {
            names.add(signal.getAsJsonObject().get("name").getAsString());
        }
        JsonArray list = new JsonArray();
        names.forEach(list::add);
        return list;
    }

    private JsonObject renderProcessInstance(JsonObject instance, boolean withVars) {
        JsonObject view = new JsonObject();
        for (String key : new String[] {"process-instance-id", "process-id", "container-id", "process-instance-state"}) {
            view.add(key, instance.get(key));
        }
        view.add("active-user-tasks", taskSummaries(instance));
        if (withVars) {
            view.add("variables", instance.get("variables"));
        }
        return view;
    }

    /**
     * Any case definition id opens a case here; a real KIE server refuses one that is not deployed
     * in the container.
     */
    private String startCase(String containerId, String caseDefId, JsonObject caseData) {
        String id = String.format("CASE-%010d", ++lastCaseNumber);
        JsonObject instance = new JsonObject();
        instance.addProperty("case-id", id);
        instance.addProperty("case-definition-id", caseDefId);
        instance.addProperty("container-id", containerId);
        instance.addProperty("case-status", "open");
        instance.add("case-file", caseData == null ? new JsonObject() : caseData);
        cases.put(id, instance);
        return id;
    }

    private JsonObject renderCase(JsonObject instance) {
        JsonObject view = instance.deepCopy();
        view.remove("task-ids");
        view.add("case-tasks", taskSummaries(instance));
        return view;
    }

    private static void closeCase(JsonObject instance, String comment) {
        instance.addProperty("case-status", "closed");
        if (!isBlank(comment)) {
            instance.addProperty("case-comment", comment);
        }
    }

    private void cancelCase(JsonObject instance, boolean destroy) {
        if (destroy) {
            cases.remove(instance.get("case-id").getAsString());
        } else {
            instance.addProperty("case-status", "cancelled");
        }
    }

    private void addDynamicTask(JsonObject instance, JsonObject taskData) {
        JsonElement name = taskData.get("name");
        if (name == null || !name.isJsonPrimitive()) {
            throw new Refusal(400, "A dynamic task needs a name");
        }
        JsonObject task = newTask(instance.get("container-id").getAsString(), name.getAsString(), instance, "task-case-id", "case-id");
        if (taskData.has("data")) {
            task.add("task-input-data", taskData.get("data"));
        }
    }

    private JsonObject taskSummaries(JsonObject owner) {
        JsonArray summaries = new JsonArray();
        if (owner.has("task-ids")) {
            for (JsonElement id : owner.getAsJsonArray("task-ids")) {
                JsonObject task = tasks.get(id.getAsLong());
                JsonObject summary = new JsonObject();
                summary.add("task-id", task.get("task-id"));
                summary.add("task-name", task.get("task-name"));
                summary.add("task-status", task.get("task-status"));
                summaries.add(summary);
            }
        }
        JsonObject wrapper = new JsonObject();
        wrapper.add("task-summary", summaries);
        return wrapper;
    }

    /**
     * Any of these moves is allowed here from any status and for any user; a real KIE server
     * enforces the task lifecycle and who may act on the task. It also takes states such as
     * claimed and released, which give 404 in this stub.
     */
    private static void changeTaskState(JsonObject task, String state, Map<String, String> query, String body) {
        String status;
        switch (state) {
            case "started": case "resumed": status = "InProgress"; break;
            case "stopped": case "delegated": status = "Reserved"; break;
            case "suspended": status = "Suspended"; break;
            case "skipped": status = "Obsolete"; break;
            case "failed": status = "Failed"; break;
            case "completed": status = "Completed"; break;
            default: throw new Refusal(404, "No such task state: " + state);
        }
        String owner = state.equals("delegated") ? query.get("targetUser") : query.get("user");
        if (!isBlank(owner)) {
            task.addProperty("task-actual-owner", owner);
        }
        task.addProperty("task-status", status);
        if ((state.equals("completed") || state.equals("failed")) && !isBlank(body)) {
            task.add("task-output-data", json(body));
        }
    }

    private long addComment(JsonObject task, JsonObject comment) {
        long id = ++lastId;
        JsonObject kept = comment.deepCopy();
        kept.addProperty("comment-id", id);
        task.getAsJsonArray("task-comments").add(kept);
        return id;
    }

    private static JsonObject comments(JsonObject task) {
        JsonObject wrapper = new JsonObject();
        wrapper.add("task-comment", task.getAsJsonArray("task-comments").deepCopy());
        return wrapper;
    }

    private static JsonObject renderTask(JsonObject task, boolean withSla) {
        JsonObject view = task.deepCopy();
        view.remove("task-comments");
        if (withSla) {
            // A stand-in task has no SLA: compliance 0 is "not applicable" and there is no due date.
            view.addProperty("task-sla-compliance", 0);
            view.add("task-sla-due-date", null);
        }
        return view;
    }

    private JsonObject defineQuery(String name, JsonObject definition) {
        definition.addProperty("query-name", name);
        queries.put(name, definition);
        return definition;
    }

    private JsonObject runQuery(String name, Map<String, String> query) {
        if (!queries.containsKey(name)) {
            throw new Refusal(404, "No query definition named " + name);
        }
        // The stored definition's query expression is never run, and any filter sent in the body
        // is ignored: every held process instance or task is listed by mapper. A real KIE server
        // runs the defined query against its data source.
        List<JsonObject> rows = new ArrayList<>();
        String key;
        if ("ProcessInstances".equals(query.get("mapper"))) {
            key = "process-instance";
            processInstances.values().forEach(instance -> rows.add(renderProcessInstance(instance, false)));
        } else if ("UserTasks".equals(query.get("mapper"))) {
            key = "task-summary";
            tasks.values().forEach(task -> rows.add(renderTask(task, false)));
        } else {
            throw new Refusal(400, "Unknown mapper: " + query.get("mapper"));
        }
        int page = number(query.getOrDefault("page", "0"));
        int pageSize = number(query.getOrDefault("pageSize", "10"));
        JsonArray pageRows = new JsonArray();
        rows.stream().skip((long) page * pageSize).limit(pageSize).forEach(pageRows::add);
        JsonObject result = new JsonObject();
        result.add(key, pageRows);
        return result;
    }

    private String container(String id) {
        if (!containers.contains(id)) {
            throw new Refusal(404, "No container with id " + id);
        }
        return id;
    }

    private JsonObject processInstance(String containerId, String id) {
        return held(processInstances.get(parseId(id)), "container-id", containerId, "No process instance with id " + id);
    }

    private JsonObject caseInstance(String containerId, String id) {
        return held(cases.get(id), "container-id", containerId, "No case with id " + id);
    }

    /** A task by id; a null container id matches any container. */
    private JsonObject task(String containerId, String id) {
        return held(tasks.get(parseId(id)), "task-container-id", containerId, "No task with id " + id);
    }

    /** The item found, when it is in the given container (any, when null); else 404. */
    private JsonObject held(JsonObject item, String containerKey, String containerId, String missing) {
        if (item == null || containerId != null && !item.get(containerKey).getAsString().equals(container(containerId))) {
            throw new Refusal(404, missing);
        }
        return item;
    }

    private static long parseId(String id) {
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            throw new Refusal(404, "No such id: " + id);
        }
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new Refusal(400, "Not a number: " + value);
        }
    }

    private static JsonElement json(String body) {
        try {
            return JsonParser.parseString(body);
        } catch (RuntimeException e) {
            throw new Refusal(400, "The body is not JSON");
        }
    }

    private static JsonObject object(String body) {
        JsonElement element = isBlank(body) ? null : json(body);
        if (element == null || !element.isJsonObject()) {
            throw new Refusal(400, "The body is not a JSON object");
        }
        return element.getAsJsonObject();
    }

    /** An empty body is none. */
    private static JsonObject optionalObject(String body) {
        return isBlank(body) ? null : object(body);
    }

    private static Map<String, String> decode(String form) {
        Map<String, String> values = new HashMap<>();
        if (form != null) {
            for (String pair : form.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
