/*
 * Adapts calls from a mobile-fabric adapter into REST requests against a Red Hat PAM/KIE server:
 * containers, DMN evaluation, processes, signals, user tasks, cases, task comments and custom
 * queries. Each public operation builds a URL by appending an operation URI to the session's base
 * endpoint and filling placeholders by position. It then wraps that URL in a RequestBuilder with a
 * verb and optional payload and hands it to RedHatPAMHttpClientHelper. Authorization and
 * content-type headers are attached from the Context just before each call. Results come back
 * either as the backend text wrapped in a Response, as a fixed success message, or as a long read
 * from the invoke result.
 */
package com.wellato.adapter.redhatpam.service;

import com.wellato.adapter.model.Context;
import com.wellato.adapter.redhatpam.constants.RedHatPAMAdapterConstants;
import com.wellato.adapter.redhatpam.exception.RedHatPAMAdapterException;
import com.wellato.adapter.redhatpam.request.RequestBuilder;
import com.wellato.adapter.redhatpam.response.Response;
import com.wellato.adapter.redhatpam.util.OperationType;
import com.wellato.adapter.redhatpam.util.RedHatPAMHttpClientHelper;
import com.wellato.adapter.redhatpam.util.RedHatPAMUtils;
import com.wellato.mobilefabric.temenos.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Holds no instance fields; every method works only on its arguments and the static placeholder
 * lists, so state lives in the passed Context (base endpoint, tokens) and the caller-owned HTTP
 * client.
 */
public class RedHatPAMServiceImpl implements RedHatPAMService {

    private static final Logger LOGGER = Logger.getLogger(RedHatPAMServiceImpl.class);


    /**
     * Shared placeholder pairs for the builders below; the order must match the order of the
     * values passed alongside, because buildEndpointUrl pairs placeholders and values by position,
     * not by name.
     */
    private static final List<String> CONTAINER_AND_PROCESS_INSTANCE_PLACEHOLDER_LIST =
            Arrays.asList(RedHatPAMAdapterConstants.CONTAINER_PLACEHOLDER, RedHatPAMAdapterConstants.PROCESS_INSTANCE_PLACEHOLDER);

    /**
     * Used by buildTaskServicesEndpointUrl, so every task-services URL gets its container
     * placeholder filled before its task-instance placeholder.
     */
    private static final List<String> CONTAINER_AND_TASK_INSTANCE_PLACEHOLDER_LIST =
            Arrays.asList(RedHatPAMAdapterConstants.CONTAINER_PLACEHOLDER, RedHatPAMAdapterConstants.TASK_INSTANCE_ID_PLACEHOLDER);

    /**
     * Used by buildCaseInstanceEndpointUrl for the container and case id of every case-instance
     * URL.
     */
    private static final List<String> CONTAINER_AND_CASE_ID_PLACEHOLDER_LIST =
            Arrays.asList(RedHatPAMAdapterConstants.CONTAINER_PLACEHOLDER, RedHatPAMAdapterConstants.CASEID_PLACEHOLDER);

    @Override
    public Response getKIEContainers(CloseableHttpClient client, Context context) throws RedHatPAMAdapterException {
        // Both lists are empty, so the replacement loop never runs and the URL is just the base
        // endpoint followed by CONTAINERS_URI.
        String containerUrl = buildEndpointUrl(context, RedHatPAMAdapterConstants.CONTAINERS_URI,
                Arrays.asList(), Arrays.asList());
        // The single-argument constructor sets no payload or verb here; whatever defaults
        // RequestBuilder applies are used.
        RequestBuilder backendRequest = new RequestBuilder(containerUrl);
        return invokeAndGetResponse(client, context, backendRequest);
    }

    @Override
    public Response getDMNsDeployedInKIEContainers(CloseableHttpClient client, Context context, String containerId)
            throws RedHatPAMAdapterException {
        String dmnUrl = buildEndpointUrl(context, RedHatPAMAdapterConstants.DMNS_URI,
                Arrays.asList(RedHatPAMAdapterConstants.CONTAINER_PLACEHOLDER),
                Arrays.asList(containerId));
        RequestBuilder backendRequest = new RequestBuilder(dmnUrl);
        return invokeAndGetResponse(client, context, backendRequest);
    }

    @Override
    public Response invokeRuleOnDMNContext(CloseableHttpClient client, Context context, String containerId, String payload)
            throws RedHatPAMAdapterException {
        // Same URL as the DMN listing above; only the POST verb and the payload make this an
        // evaluation call rather than a read.
        String dmnUrl = buildEndpointUrl(context, RedHatPAMAdapterConstants.DMNS_URI,
                Arrays.asList(RedHatPAMAdapterConstants.CONTAINER_PLACEHOLDER),
                Arrays.asList(containerId));
        RequestBuilder backendRequest = new RequestBuilder(dmnUrl, payload, OperationType.POST);
        return invokeAndGetResponse(client, context, backendRequest);
    }

    @Override
    public long startProcess(CloseableHttpClient client, Context context, String containerId, String processId, String payload)
            throws RedHatPAMAdapterException {
        String processUrl = buildEndpointUrl(context, RedHatPAMAdapterConstants.PROCESS_URI,
                Arrays.asList(RedHatPAMAdapterConstants.CONTAINER_PLACEHOLDER, RedHatPAMAdapterConstants.PROCESS_PLACEHOLDER),
                Arrays.asList(containerId, processId));
        RequestBuilder backendRequest = new RequestBuilder(processUrl, payload, OperationType.POST);
        // Headers and logging are done inline instead of through invokeAndGetResponse, because
        // that helper converts the result to text inside a Response, while this method needs the
        // raw invoke result.
        addAPIHeadersToRequest(backendRequest, context);
        LOGGER.D().debugLog(Logger.T, "Going to make rest call to Red Hat API with parameters: {}", backendRequest.toString());
        // The caller receives the invoke result read as a long, not a Response; any exception from
        // the helper or from getAsLong propagates unchanged.
        return RedHatPAMHttpClientHelper.invoke(client, backendRequest, context).getAsLong();
    }

    @Override
    public Response signalProcessInstance(CloseableHttpClient client, Context context, String containerId, String processInstanceId,
            String signalName, String payload) throws RedHatPAMAdapterException {
        // Three placeholders paired with three values in the same order: container, process
        // instance, then signal name.
        String signalUrl = buildEndpointUrl(context,
                RedHatPAMAdapterConstants.SIGNAL_URI,
                Arrays.asList(RedHatPAMAdapterConstants.CONTAINER_PLACEHOLDER, RedHatPAMAdapterConstants.PROCESS_INSTANCE_PLACEHOLDER,
                        RedHatPAMAdapterConstants.SIGNAL_PLACEHOLDER),
                Arrays.asList(containerId, processInstanceId,signalName));
        RequestBuilder backendRequest = new RequestBuilder(signalUrl, payload, OperationType.POST);
        // The backend reply is discarded; the fixed message below is returned only if the call did
        // not throw.
        invokeAndGetResponse(client, context, backendRequest);
        return new Response("Signal triggered successfully");
    }

    @Override
    public Response getAvailableSignals(CloseableHttpClient client, Context context, String containerId, String processInstanceId)
            throws RedHatPAMAdapterException {
        LOGGER.D().debugLog(Logger.T, "Getting available signal for instance id {}",processInstanceId);
        String getAvailableSignalsUrl = buildEndpointUrl(context,
                RedHatPAMAdapterConstants.PROCESS_SIGNAL_ENDPOINT,
                CONTAINER_AND_PROCESS_INSTANCE_PLACEHOLDER_LIST,
                Arrays.asList(containerId, processInstanceId));
        // GET with an explicit null body, unlike the single-argument constructor used for other
        // reads.
        RequestBuilder backendRequest = new RequestBuilder(getAvailableSignalsUrl, null, OperationType.GET);
        return invokeAndGetResponse(client, context, backendRequest);
    }

    @Override
    public Response getProcessInstance(CloseableHttpClient client, Context context, String containerId, String processInstanceId, String withVars)
            throws RedHatPAMAdapterException {
        LOGGER.D().debugLog(Logger.T, "Getting Processes instances for instance id {}",processInstanceId);
        String getProcessInstanceUrl = buildEndpointUrl(context,
                RedHatPAMAdapterConstants.PROCESS_INSTANCE_ENDPOINT,
                CONTAINER_AND_PROCESS_INSTANCE_PLACEHOLDER_LIST,
                Arrays.asList(containerId, processInstanceId));
        // withVars is passed through as given; the query parameter is appended after placeholder
        // replacement, so its text is never scanned for placeholders.
        Map<String, String> queryParamMap = new HashMap<>();
        queryParamMap.put(RedHatPAMAdapterConstants.WITH_VARS, withVars);
        getProcessInstanceUrl = RedHatPAMUtils.addQueryParamsToURI(getProcessInstanceUrl, queryParamMap);
        RequestBuilder backendRequest = new RequestBuilder(getProcessInstanceUrl, null, OperationType.GET);
        return invokeAndGetResponse(client, context, backendRequest);
    }

    @Override
    public Response startTask(CloseableHttpClient client, Context context, String containerId, String taskInstanceId, String userId)
            throws RedHatPAMAdapterException {
        // Placeholders are filled first and the user query parameter is appended afterwards, so a
        // user id that happens to contain placeholder text is left untouched.
        String taskUrl = buildTaskServicesEndpointUrl(context,
                RedHatPAMAdapterConstants.TASK_SERVICES_START_ENDPOINT, containerId, taskInstanceId);
        // A null, empty or whitespace-only user id sends the URL with no user parameter at all
        // rather than an empty one.
        if (StringUtils.isNotBlank(userId)) {
            Map<String, String> queryParamMap = new HashMap<>();
            queryParamMap.put(RedHatPAMAdapterConstants.USER_PLACEHOLDER, userId);
            taskUrl = RedHatPAMUtils.addQueryParamsToURI(taskUrl, queryParamMap);
        }
        // invokeTaskService always sends a PUT with no body.
        Response response = invokeTaskService(client, context, taskUrl);
        // The backend text in the returned Response is replaced with a fixed message, so callers
        // never see what the server returned on success.
        response.setBackendResponse("Task started successfully");
        return response;
    }

    @Override
    public Response stopTask(CloseableHttpClient client, Context context, String containerId, String taskInstanceId, String userId)
            throws RedHatPAMAdapterException {
        // Same flow as starting a task, differing only in the stop endpoint and the success
        // message.
        String taskUrl = buildTaskServicesEndpointUrl(context,
                RedHatPAMAdapterConstants.TASK_SERVICES_STOP_ENDPOINT, containerId, taskInstanceId);
        if (StringUtils.isNotBlank(userId)) {
            Map<String, String> queryParamMap = new HashMap<>();
            queryParamMap.put(RedHatPAMAdapterConstants.USER_PLACEHOLDER, userId);
            taskUrl = RedHatPAMUtils.addQueryParamsToURI(taskUrl, queryParamMap);
        }
        Response response = invokeTaskService(client, context, taskUrl);
        response.setBackendResponse("Task stopped successfully");
        return response;
    }

    @Override
    public Response suspendTask(CloseableHttpClient client, Context context, String containerId, String taskInstanceId, String userId)
            throws RedHatPAMAdapterException {
        // Same flow as starting a task, against the suspend endpoint.
        String taskUrl = buildTaskServicesEndpointUrl(context,
                RedHatPAMAdapterConstants.TASK_SERVICES_SUSPEND_ENDPOINT, containerId, taskInstanceId);
        if (StringUtils.isNotBlank(userId)) {
            Map<String, String> queryParamMap = new HashMap<>();
            queryParamMap.put(RedHatPAMAdapterConstants.USER_PLACEHOLDER, userId);
            taskUrl = RedHatPAMUtils.addQueryParamsToURI(taskUrl, queryParamMap);
        }
        Response response = invokeTaskService(client, context, taskUrl);
        response.setBackendResponse("Task suspended successfully");
        return response;
    }

    @Override
    public Response resumeTask(CloseableHttpClient client, Context context, String containerId, String taskInstanceId, String userId)
            throws RedHatPAMAdapterException {
        // Same flow as starting a task, against the resume endpoint.
        String taskUrl = buildTaskServicesEndpointUrl(context,
                RedHatPAMAdapterConstants.TASK_SERVICES_RESUME_ENDPOINT, containerId, taskInstanceId);
        if (StringUtils.isNotBlank(userId)) {
            Map<String, String> queryParamMap = new HashMap<>();
            queryParamMap.put(RedHatPAMAdapterConstants.USER_PLACEHOLDER, userId);
            taskUrl = RedHatPAMUtils.addQueryParamsToURI(taskUrl, queryParamMap);
        }
        Response response = invokeTaskService(client, context, taskUrl);
        response.setBackendResponse("Task resumed successfully");
        return response;
    }


    @Override
    public Response startCase(CloseableHttpClient client, Context context, String containerId, String caseDefId, String payload)
            throws RedHatPAMAdapterException {
        // Two positional pairs: the container placeholder, then the case-definition placeholder.
        String caseUrl = buildEndpointUrl(context, RedHatPAMAdapterConstants.CASE_URI,
                Arrays.asList(RedHatPAMAdapterConstants.CONTAINER_PLACEHOLDER, RedHatPAMAdapterConstants.CASE_DEF_PLACEHOLDER),
                Arrays.asList(containerId, caseDefId));
        RequestBuilder backendRequest = new RequestBuilder(caseUrl, payload, OperationType.POST);
        return invokeAndGetResponse(client, context, backendRequest);
    }

    @Override
    public Response getCaseInstance(CloseableHttpClient client, Context context, String containerId, String caseId)
            throws RedHatPAMAdapterException {
        String caseInstanceUrl = buildCaseInstanceEndpointUrl(context, RedHatPAMAdapterConstants.CASE_INSTANCE_URI,
                containerId, caseId);
        RequestBuilder backendRequest = new RequestBuilder(caseInstanceUrl);
        return invokeAndGetResponse(client, context, backendRequest);
    }

    @Override
    public Response closeCaseInstance(CloseableHttpClient client, Context context, String containerId, String caseId, String payload)
            throws RedHatPAMAdapterException {
        String caseInstanceUrl = buildCaseInstanceEndpointUrl(context, RedHatPAMAdapterConstants.CASE_INSTANCE_URI,
                containerId, caseId);
        // Same URL as getCaseInstance; the POST verb with a payload is what turns the read into a
        // close.
        RequestBuilder backendRequest = new RequestBuilder(caseInstanceUrl, payload, OperationType.POST);
        Response response = invokeAndGetResponse(client, context, backendRequest);
        response.setBackendResponse("Case closed successfully");
        return response;
    }

    @Override
    public Response cancelCaseInstance(CloseableHttpClient client, Context context, String containerId, String caseId, String destroy)
            throws RedHatPAMAdapterException {
        String caseInstanceUrl = buildCaseInstanceEndpointUrl(context, RedHatPAMAdapterConstants.CASE_INSTANCE_URI,
                containerId, caseId);
        Map<String, String> queryParamMap = new HashMap<>();
        // destroy is forwarded verbatim as a query parameter; no default is applied here.
        queryParamMap.put(RedHatPAMAdapterConstants.DESTROY, destroy);
        caseInstanceUrl = RedHatPAMUtils.addQueryParamsToURI(caseInstanceUrl, queryParamMap);
        // DELETE with no body; the case is identified entirely by the URL path and query.
        RequestBuilder backendRequest = new RequestBuilder(caseInstanceUrl, null, OperationType.DELETE);
        Response response = invokeAndGetResponse(client, context, backendRequest);
        response.setBackendResponse("Case aborted successfully");
        return response;
    }

    @Override
    public Response addDynamicTaskToCase(CloseableHttpClient client, Context context, String containerId, String caseId, String payload)
            throws RedHatPAMAdapterException {
        // The relative dynamic-task URI is concatenated before placeholders are replaced, so
        // container and case placeholders in either part are filled; String.replace swaps every
        // occurrence, not just the first.
        String caseInstanceUrl = buildCaseInstanceEndpointUrl(context, RedHatPAMAdapterConstants.CASE_INSTANCE_URI
                        .concat(RedHatPAMAdapterConstants.CASE_DYNAMIC_TASK_RELATIVE_URI), containerId, caseId);
        RequestBuilder backendRequest = new RequestBuilder(caseInstanceUrl, payload, OperationType.POST);
        Response response = invokeAndGetResponse(client, context, backendRequest);
        response.setBackendResponse("Dynamic task added successfully");
        return response;
    }

    @Override
    public long addCommentToTaskInstance(CloseableHttpClient client, Context context, String containerId,String taskInstanceId,
            String payload) throws RedHatPAMAdapterException {
        LOGGER.D().debugLog(Logger.T, "Adding comment to task instance Id {} ",taskInstanceId);
        String addCommentToTaskInstanceEndpoint = buildTaskServicesEndpointUrl(context, RedHatPAMAdapterConstants.TASK_SERVICES_ADD_COMMENT_URI,
                containerId, taskInstanceId);
        // The headers, log line and long conversion mirror startProcess, so the caller gets a
        // number instead of a Response.
        RequestBuilder backendRequest = new RequestBuilder(addCommentToTaskInstanceEndpoint, payload, OperationType.POST);
        addAPIHeadersToRequest(backendRequest, context);
        LOGGER.D().debugLog(Logger.T, "Going to make rest call to Red Hat API with parameters: {}",backendRequest.toString());
        return RedHatPAMHttpClientHelper.invoke(client, backendRequest, context).getAsLong();
    }

    @Override
    public Response completeTask(CloseableHttpClient client, Context context, String containerId, String taskInstanceId, String user,
            String autoProgress, String body) throws RedHatPAMAdapterException {
        LOGGER.D().debugLog(Logger.T,"Completing task instance Id {} ", taskInstanceId);
        String completeTaskUrl = buildTaskServicesEndpointUrl(context, RedHatPAMAdapterConstants.TASK_SERVICES_COMPLETED_ENDPOINT,
                containerId, taskInstanceId);
        // Unlike the start/stop/suspend/resume methods, user and autoProgress are added without a
        // blank check, so null or empty values still reach addQueryParamsToURI.
        Map<String, String> queryParamMap = new HashMap<>();
        queryParamMap.put(RedHatPAMAdapterConstants.USER_PLACEHOLDER, user);
        queryParamMap.put(RedHatPAMAdapterConstants.AUTO_PROGRESS, autoProgress);
        completeTaskUrl = RedHatPAMUtils.addQueryParamsToURI(completeTaskUrl, queryParamMap);
        // Built directly as a PUT with the body, since invokeTaskService would send a PUT with no
        // body.
        RequestBuilder backendRequest = new RequestBuilder(completeTaskUrl, body, OperationType.PUT);
        Response response = invokeAndGetResponse(client, context, backendRequest);
        response.setBackendResponse("Task completed successfully");
        return response;
    }

    @Override
    public Response getTaskById(CloseableHttpClient client, Context context, String taskInstanceId, String withSLA)
            throws RedHatPAMAdapterException {
        LOGGER.D().debugLog(Logger.T,"Getting task details with instance Id {}", taskInstanceId);
        // Only the task-instance placeholder is paired here; no container id is taken, so the URL
        // is filled from the task id alone.
        String getTaskByIdUrl = buildEndpointUrl(context, RedHatPAMAdapterConstants.TASK_SERVICES_GET_TASK_ENDPOINT,
                Arrays.asList(RedHatPAMAdapterConstants.TASK_INSTANCE_ID_PLACEHOLDER),
                Arrays.asList(taskInstanceId));
        Map<String, String> queryParamMap = new HashMap<>();
        queryParamMap.put(RedHatPAMAdapterConstants.WITH_SLA, withSLA);
        getTaskByIdUrl = RedHatPAMUtils.addQueryParamsToURI(getTaskByIdUrl, queryParamMap);
        RequestBuilder backendRequest = new RequestBuilder(getTaskByIdUrl,  null, OperationType.GET);
        return invokeAndGetResponse(client, context, backendRequest);
    }

    @Override
    public Response skipTask(CloseableHttpClient client, Context context, String containerId, String taskInstanceId, String userId)
            throws RedHatPAMAdapterException {
        LOGGER.D().debugLog(Logger.T,"Skipping task with instance Id {}", taskInstanceId);
        String skipTaskUrl = buildTaskServicesEndpointUrl(context, RedHatPAMAdapterConstants.TASK_SERVICES_SKIPPED_ENDPOINT,
                containerId, taskInstanceId);
        // The user parameter is added unconditionally here, with no blank check.
        Map<String, String> queryParamMap = new HashMap<>();
        queryParamMap.put(RedHatPAMAdapterConstants.USER_PLACEHOLDER, userId);
        skipTaskUrl = RedHatPAMUtils.addQueryParamsToURI(skipTaskUrl, queryParamMap);
        // Skipping needs no body, so the shared bodiless PUT path is used.
        Response response = invokeTaskService(client, context, skipTaskUrl);
        response.setBackendResponse("Task skipped successfully");
        return response;
    }

    @Override
    public Response failTask(CloseableHttpClient client, Context context, String containerId, String taskInstanceId, String userId,
            String body) throws RedHatPAMAdapterException {
        LOGGER.D().debugLog(Logger.T,"Failing task with instance Id {}", taskInstanceId);
        String failTaskUrl = buildTaskServicesEndpointUrl(context, RedHatPAMAdapterConstants.TASK_SERVICES_FAILED_ENDPOINT,
                containerId, taskInstanceId);
        Map<String, String> queryParamMap = new HashMap<>();
        queryParamMap.put(RedHatPAMAdapterConstants.USER_PLACEHOLDER, userId);
        failTaskUrl = RedHatPAMUtils.addQueryParamsToURI(failTaskUrl, queryParamMap);
        // Failing carries a body, so the PUT is built here rather than through invokeTaskService.
        RequestBuilder backendRequest = new RequestBuilder(failTaskUrl, body, OperationType.PUT);
        Response response = invokeAndGetResponse(client, context, backendRequest);
        response.setBackendResponse("Task failed successfully");
        return response;
    }

    @Override
    public Response delegateTask(CloseableHttpClient client, Context context, String containerId, String taskInstanceId,
            String userId, String targetUser) throws RedHatPAMAdapterException {
        LOGGER.D().debugLog(Logger.T,"Delegating task with instance Id {}", taskInstanceId);
        String delegateTaskUrl = buildTaskServicesEndpointUrl(context, RedHatPAMAdapterConstants.TASK_SERVICES_DELEGATED_ENDPOINT,
                containerId, taskInstanceId);
        // Both the acting user and the target user go into the same map and are appended together.
        Map<String, String> queryParamMap = new HashMap<>();
        queryParamMap.put(RedHatPAMAdapterConstants.USER_PLACEHOLDER, userId);
        queryParamMap.put(RedHatPAMAdapterConstants.TARGET_USER, targetUser);
        delegateTaskUrl = RedHatPAMUtils.addQueryParamsToURI(delegateTaskUrl, queryParamMap);
        Response response = invokeTaskService(client, context, delegateTaskUrl);
        response.setBackendResponse("Task delegated successfully");
        return response;
    }

    @Override
    public Response getCommentsByTaskId(CloseableHttpClient client, Context context, String containerId, String taskInstanceId)
            throws RedHatPAMAdapterException {
        LOGGER.D().debugLog(Logger.T,"Getting comments for task instance Id {}", taskInstanceId);
        // Reuses the add-comment endpoint; GET here reads comments, while POST in
        // addCommentToTaskInstance adds one.
        String getCommentsByTaskIdUrl = buildTaskServicesEndpointUrl(context, RedHatPAMAdapterConstants.TASK_SERVICES_ADD_COMMENT_URI,
                containerId, taskInstanceId);
        RequestBuilder backendRequest = new RequestBuilder(getCommentsByTaskIdUrl, null, OperationType.GET);
        return invokeAndGetResponse(client, context, backendRequest);
    }

    @Override
    public Response createQueryDefinition(CloseableHttpClient client, Context context, String queryName, String payload)
            throws RedHatPAMAdapterException {
        LOGGER.D().debugLog(Logger.T,"Creating query definition with name {}", queryName);
        String createQueryDefinitionEndPoint = buildEndpointUrl(context, RedHatPAMAdapterConstants.CUSTOM_QUERY_CREATE_URI,
                Arrays.asList(RedHatPAMAdapterConstants.QUERY_NAME_PLACEHOLDER),
                Arrays.asList(queryName));
        RequestBuilder backendRequest = new RequestBuilder(createQueryDefinitionEndPoint, payload, OperationType.POST);
        return invokeAndGetResponse(client, context, backendRequest);
    }

    @Override
    public Response runQueryFiltered(CloseableHttpClient client, Context context, String queryName, String payload, String mapper,
            String builder, String page, String pageSize) throws RedHatPAMAdapterException {
        LOGGER.D().debugLog(Logger.T,"Running query {} with filter", queryName);
        String runQueryFilteredEndPoint = buildEndpointUrl(context, RedHatPAMAdapterConstants.CUSTOM_QUERY_EXECUTE_WITH_FILTER_URI,
                Arrays.asList(RedHatPAMAdapterConstants.QUERY_NAME_PLACEHOLDER),
                Arrays.asList(queryName));
        // Mapper, builder, page and pageSize are all added as query parameters even when null; how
        // null values are rendered is left to addQueryParamsToURI.
        Map<String, String> queryParamMap = new HashMap<>();
        queryParamMap.put(RedHatPAMAdapterConstants.MAPPER, mapper);
        queryParamMap.put(RedHatPAMAdapterConstants.BUILDER, builder);
        queryParamMap.put(RedHatPAMAdapterConstants.PAGE, page);
        queryParamMap.put(RedHatPAMAdapterConstants.PAGE_SIZE, pageSize);
        runQueryFilteredEndPoint = RedHatPAMUtils.addQueryParamsToURI(runQueryFilteredEndPoint, queryParamMap);
        // The filter criteria travel in the POST body, while paging and mapping travel in the
        // query string.
        RequestBuilder backendRequest = new RequestBuilder(runQueryFilteredEndPoint, payload, OperationType.POST);
        return invokeAndGetResponse(client, context, backendRequest);
    }


    /**
     * Common tail for most operations: attach headers, log the request, invoke, and wrap the
     * result's string form in a new Response.
     */
    private Response invokeAndGetResponse(CloseableHttpClient client, Context context, RequestBuilder backendRequest)
            throws RedHatPAMAdapterException {
        addAPIHeadersToRequest(backendRequest, context);
        LOGGER.D().debugLog(Logger.T, "Going to make rest call to Red Hat API with parameters: {}", backendRequest.toString());
        // toString of the invoke result becomes the Response text; callers that override it with
        // setBackendResponse discard this text.
        return new Response(RedHatPAMHttpClientHelper.invoke(client, backendRequest, context).toString());
    }

    /**
     * Builds a fresh header map for every request and hands it to the builder, so headers never
     * carry over between calls.
     */
    private void addAPIHeadersToRequest(RequestBuilder requestBuilder, Context context) {
        Map<String, String> headerMap = new HashMap<>();
        // Both sources are read up front, but the if-chain gives the session-context Authorization
        // value priority; a basic token is used only when no such value exists.
        Object bearerAuthToken = context.getSessionContext().get(HttpHeaders.AUTHORIZATION);
        Object basicAuthToken = context.getSessionToken(RedHatPAMAdapterConstants.AUTH_TOKEN);
        if (bearerAuthToken != null) {
            LOGGER.D().debugLog(Logger.T, "Bearer auth token found.");
            headerMap.put(HttpHeaders.AUTHORIZATION,  String.valueOf(bearerAuthToken));
        } else if (basicAuthToken != null) {
            LOGGER.D().debugLog(Logger.T, "Basic auth token found.");
            // The basic token is prefixed with the BASIC constant and a single space, so a stored
            // token t becomes the BASIC constant, a space, then t.
            headerMap.put(HttpHeaders.AUTHORIZATION,
                    String.format("%s %s", RedHatPAMAdapterConstants.BASIC, String.valueOf(basicAuthToken)));
        } else {
            // No Authorization header is added, but the request still goes out; whether the server
            // accepts it is up to the server.
            LOGGER.W().warn("No Authorization header found."
                    .concat("Going to invoke Red Hat PAM service without token."));
        }
        // Content-Type is set on every request, including GET and DELETE calls that carry no body.
        headerMap.put(HttpHeaders.CONTENT_TYPE,
                RedHatPAMAdapterConstants.APPLICATION_JSON);
        requestBuilder.withHeaders(headerMap);
    }

    private String buildEndpointUrl(Context context, String operationUri, List<String> placeholders,
            List<String> values) {
        // Placeholders and values are consumed in lockstep, so position, not name, decides which
        // value fills which placeholder.
        Iterator<String> placeholderIterator = placeholders.iterator();
        Iterator<String> valuesIterator = values.iterator();
        // The base endpoint session token is cast to String; a missing token makes concat throw
        // NullPointerException and a non-String token throws ClassCastException.
        String endpointUrl = ((String) context.getSessionToken(RedHatPAMAdapterConstants.BASE_ENDPOINT)).concat(operationUri);
        // The loop stops at the shorter list: with two placeholders and three values, only two
        // replacements happen and the third value is ignored. A null value makes String.replace
        // throw NullPointerException.
        while(placeholderIterator.hasNext() && valuesIterator.hasNext()) {
            endpointUrl = endpointUrl
                    .replace(placeholderIterator.next(), valuesIterator.next());
        }
        return endpointUrl;
    }

    private Response invokeTaskService(CloseableHttpClient client, Context context, String taskEndpoint) throws RedHatPAMAdapterException {
        // Logs the final URL, including any query parameters, before delegating to
        // invokeAndGetResponse.
        LOGGER.D().debugLog(Logger.T, "Invoked Task Endpoint Url = {}", taskEndpoint);
        // Task state changes sent here are always bodiless PUTs.
        RequestBuilder backendRequest = new RequestBuilder(taskEndpoint, null, OperationType.PUT);
        return invokeAndGetResponse(client, context, backendRequest);
    }

    /**
     * Fills {containerId} and {taskInstanceId} in that order.
     */
    private String buildTaskServicesEndpointUrl(Context context, String taskServicesEndpoint, String containerId, String taskInstanceId) {
        // Delegates with the shared container/task pair, so containerId must come first and
        // taskInstanceId second.
        return buildEndpointUrl(context, taskServicesEndpoint,
                CONTAINER_AND_TASK_INSTANCE_PLACEHOLDER_LIST,
               Arrays.asList(containerId, taskInstanceId));
    }
    /**
     * Fills the container placeholder with containerId and the case-id placeholder with caseId, in
     * that order, for every case-instance operation.
     */
    private String buildCaseInstanceEndpointUrl(Context context, String caseInstanceUri, String containerId, String caseId) {
        return buildEndpointUrl(context, caseInstanceUri,
                CONTAINER_AND_CASE_ID_PLACEHOLDER_LIST,
                Arrays.asList(containerId, caseId));
    }
}
