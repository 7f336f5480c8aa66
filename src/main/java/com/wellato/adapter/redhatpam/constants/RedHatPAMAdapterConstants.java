/*
 * Holds the fixed strings and the one number shared across the adapter. These are path templates
 * for the remote REST calls, the placeholder tokens inside them, header and content-type values,
 * request parameter names, and the keys the login manager reads from and adds to the token
 * response. The class is final and its only constructor is private, so it cannot be subclassed and
 * no instance is created outside it.
 */
package com.wellato.adapter.redhatpam.constants;

@SuppressWarnings("WeakerAccess")
public final class RedHatPAMAdapterConstants {

    private RedHatPAMAdapterConstants() {
    }

    /**
     * Each placeholder's text, braces included, matches a token in the templates below, so a plain
     * string replace fills a template. For example, putting c1 for {containerId} and p1 for
     * {processId} in PROCESS_URI gives /containers/c1/processes/p1/instances.
     */
    public static final String CONTAINER_PLACEHOLDER = "{containerId}";
    public static final String PROCESS_PLACEHOLDER = "{processId}";
    public static final String PROCESS_INSTANCE_PLACEHOLDER = "{processInstanceId}";
    public static final String SIGNAL_PLACEHOLDER = "{signalName}";
    public static final String CASE_DEF_PLACEHOLDER = "{caseDefId}";
    public static final String CASEID_PLACEHOLDER = "{caseId}";
    public static final String TASK_INSTANCE_ID_PLACEHOLDER = "{taskInstanceId}";
    public static final String QUERY_NAME_PLACEHOLDER = "{queryName}";

    /**
     * These paths start with a slash and carry no host, so they are relative and need a base
     * endpoint URL in front of them.
     */
    public static final String CONTAINERS_URI = "/containers";
    public static final String DMNS_URI = "/containers/{containerId}/dmn";

    public static final String PROCESS_URI = "/containers/{containerId}/processes/{processId}/instances";

    /**
     * SIGNAL_URI needs three substitutions: container, process instance and signal name.
     */
    public static final String SIGNAL_URI = "/containers/{containerId}/processes/instances/{processInstanceId}/signal/{signalName}";
    public static final String PROCESS_SIGNAL_ENDPOINT = "/containers/{containerId}/processes/instances/{processInstanceId}/signals";
    public static final String PROCESS_INSTANCE_ENDPOINT = "/containers/{containerId}/processes/instances/{processInstanceId}";


    public static final String CASE_URI = "/containers/{containerId}/cases/{caseDefId}/instances";
    /**
     * Has no placeholder and starts with a slash, so appending it to CASE_INSTANCE_URI would give
     * /containers/{containerId}/cases/instances/{caseId}/tasks.
     */
    public static final String CASE_DYNAMIC_TASK_RELATIVE_URI = "/tasks";
    public static final String CASE_INSTANCE_URI = "/containers/{containerId}/cases/instances/{caseId}";

    /**
     * The task state templates differ only in their last segment, and each takes {containerId} and
     * {taskInstanceId}.
     */
    public static final String TASK_SERVICES_START_ENDPOINT = "/containers/{containerId}/tasks/{taskInstanceId}/states/started";
    public static final String TASK_SERVICES_STOP_ENDPOINT = "/containers/{containerId}/tasks/{taskInstanceId}/states/stopped";
    public static final String TASK_SERVICES_SUSPEND_ENDPOINT = "/containers/{containerId}/tasks/{taskInstanceId}/states/suspended";
    public static final String TASK_SERVICES_RESUME_ENDPOINT = "/containers/{containerId}/tasks/{taskInstanceId}/states/resumed";
    public static final String TASK_SERVICES_ADD_COMMENT_URI = "/containers/{containerId}/tasks/{taskInstanceId}/comments";

    /**
     * The filtered-data path adds one segment to this path for the same {queryName}.
     */
    public static final String CUSTOM_QUERY_CREATE_URI = "/queries/definitions/{queryName}";
    public static final String CUSTOM_QUERY_EXECUTE_WITH_FILTER_URI = "/queries/definitions/{queryName}/filtered-data";


    public static final String TASK_SERVICES_COMPLETED_ENDPOINT = "/containers/{containerId}/tasks/{taskInstanceId}/states/completed";
    /**
     * Unlike the other task paths, this one has no container segment and takes only
     * {taskInstanceId}.
     */
    public static final String TASK_SERVICES_GET_TASK_ENDPOINT = "/queries/tasks/instances/{taskInstanceId}";
    public static final String TASK_SERVICES_SKIPPED_ENDPOINT = "/containers/{containerId}/tasks/{taskInstanceId}/states/skipped";
    public static final String TASK_SERVICES_FAILED_ENDPOINT = "/containers/{containerId}/tasks/{taskInstanceId}/states/failed";
    public static final String TASK_SERVICES_DELEGATED_ENDPOINT = "/containers/{containerId}/tasks/{taskInstanceId}/states/delegated";

    public static final String APPLICATION_JSON = "application/json";
    public static final String TEXT_PLAIN = "text/plain";
    public static final String BASE_ENDPOINT = "endPointURL";
    public static final String AUTH_TOKEN = "authToken";
    /**
     * The connection manager joins BASIC and the credential token with a single space to form the
     * Authorization value.
     */
    public static final String BASIC = "Basic";
    public static final String BEARER = "Bearer";
    public static final String DESTROY = "destroy";
    public static final String USER_PLACEHOLDER = "user";

    public static final String MAPPER = "mapper";
    public static final String BUILDER = "builder";
    public static final String PAGE = "page";
    public static final String PAGE_SIZE = "pageSize";
    public static final String AUTO_PROGRESS = "auto-progress";
    public static final String BODY = "body";
    public static final String WITH_SLA = "withSLA";
    public static final String WITH_ASSIGNMENTS = "withAssignments";
    public static final String TARGET_USER = "targetUser";
    public static final String WITH_VARS = "withVars";
    /**
     * The login manager passes this value as the fifth constructor argument of the login request
     * body.
     */
    public static final String PASSWORD = "password";

    // Login Manager related
    public static final String LAST_REFRESH = "last_refresh";
    /**
     * LAST_REFRESH is added by the login manager itself as a millisecond timestamp string, while
     * EXPIRES_IN and ACCESS_TOKEN are read from the parsed token response.
     */
    public static final String EXPIRES_IN = "expires_in";
    public static final String ACCESS_TOKEN = "access_token";
    /**
     * The fraction of expires_in after which a cached token counts as stale; on 600 seconds it
     * gives 450 seconds.
     */
    public static final double BUFFER_MULTIPLIER = 0.75;
}
