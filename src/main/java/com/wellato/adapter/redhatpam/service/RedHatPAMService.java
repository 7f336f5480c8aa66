package com.wellato.adapter.redhatpam.service;

import com.wellato.adapter.model.Context;
import com.wellato.adapter.redhatpam.exception.RedHatPAMAdapterException;
import com.wellato.adapter.redhatpam.response.Response;

import org.apache.http.impl.client.CloseableHttpClient;

public interface RedHatPAMService {

    /**
     * This method would fetch all the DMNs which are deployed in all KIE containers.
     *
     * This will call RedHat PAM API with an endpoint: <br>
     * {@code GET /services/rest/server/containers/dmn}
     *
     * The response would be:<br>
     * {@code {"kie-container":{"status":"STARTED","releaseId":{"group-id":"com.redhat.qe","version":"1.0.0.Final","artifact-id":"kjar_dmn"},"messages":[],"container-id":"kjar_dmn_1.0.0","resolved-release-id":{"group-id":"com.redhat.qe","version":"1.0.0.Final","artifact-id":"kjar_dmn"},"scanner":{"poll-interval":0,"status":"DISPOSED"},"mode":"MANAGED","config-items":[],"configuration":{},"container-alias":null}}}<br>
     * Please note that its response would remain same even if there are no DMNs available in any of the KIE container.
     *
     * @param httpClient
     * @param context
     * @param containerId
     * @return Response
     * @throws RedHatPAMAdapterException
     */
    Response getDMNsDeployedInKIEContainers(CloseableHttpClient httpClient, Context context, String containerId)
            throws RedHatPAMAdapterException;

    /**
     * This method would invoke any available rule in existing DMNs deployed in KIE container by sending context.<br>
     * It will call RedHat PAM API followed by post method and with an endpoint: <br>
     * {@code POST /services/rest/server/containers/instances/{id}/dmn}
     *
     * The response would be:<br>
     * {@code {"context":{},"decisionContext":{},"messages":[],"hasErrors":false,"decisionResults":[{"messages":[],"evaluationStatus":"SUCCEEDED","duration":3,"result":"wedlock is not allowed","identifier":{"href":null,"name":"Can Register","namespace":"http://www.trisotech.com/definitions/_afcaf534-af8f-4ec0-88ad-9dd95e32f4ad","model-name":"CheckMarriage"}},{"messages":[],"evaluationStatus":"SUCCEEDED","duration":2,"result":false,"identifier":{"href":null,"name":"Test Rule Service","namespace":"http://www.trisotech.com/definitions/_6a3d0d3e-66b9-4e02-94db-7a1a43a5df49","model-name":"TestRuleService"}}]}}<br>
     * Please note that its response would remain same even if there are no DMNs available in any of the KIE container.
     *
     * @param httpClient
     * @param context
     * @param containerId
     * @param payload
     * @return Response
     * @throws RedHatPAMAdapterException
     */
    Response invokeRuleOnDMNContext(CloseableHttpClient httpClient, Context context, String containerId, String payload)
            throws RedHatPAMAdapterException;

    /**
     * This method would fetch all the KIE containers which are created using KIE server.
     *
     * This will call RedHat PAM API with an endpoint: <br>
     * {@code GET /services/rest/server/containers}
     *
     * The response would be:<br>
     * {@code {"kie-containers":{"kie-container":[]}}}<br>
     * Please note that its response would remain same even if there are no KIE containers available.
     *
     * @param httpClient
     * @param context
     * @return Response
     * @throws RedHatPAMAdapterException
     */
    Response getKIEContainers(CloseableHttpClient httpClient, Context context) throws RedHatPAMAdapterException;

    /**
     * This method would start a process instance for a given KIE container ID, process ID and payload.<br>
     * It will call RedHat PAM API followed by post method and with an endpoint: <br>
     * {@code POST /services/rest/server/containers/{containerId}/processes/{pId}/instances}<br>
     * This will fetch the process instance ID as response, in case of a successful request.
     *
     * @param httpClient
     * @param context
     * @param containerId
     * @param processId
     * @param payload
     * @return long
     * @throws RedHatPAMAdapterException
     */
    long startProcess(CloseableHttpClient httpClient, Context context, String containerId, String processId,
            String payload) throws RedHatPAMAdapterException;

    /**
     * This method would send a signal to a process instance based on the signal name.
     * This will help to resume the process instance based on the signal.
     *
     * This will call RedHat PAM API followed by post method and with an endpoint: <br>
     * {@code POST /services/rest/server/containers/{cId}/processes/instances/{pInstanceId}/signal/{signalName}}<br>
     *
     * The response would be:<br>
     * {@code {}}<br>
     * Please note that its response would remain same even if there are no signalName available.
     *
     * @param httpClient
     * @param context
     * @param containerId
     * @param processInstanceId
     * @param signalName
     * @param payload
     * @return Response
     * @throws RedHatPAMAdapterException
     */
    Response signalProcessInstance(CloseableHttpClient httpClient, Context context, String containerId,
            String processInstanceId, String signalName, String payload) throws RedHatPAMAdapterException;

    /**
     * This method would fetch the available signals for a process instance based on process instance ID.
     *
     * This will call RedHat PAM API with an endpoint: <br>
     * {@code GET /services/rest/server/containers/{cId}/processes/instances/{pInstanceId}/signal}<br>
     *
     * The response would be:<br>
     * {@code {"signal":[]}}<br>
     *
     * @param httpClient
     * @param context
     * @param containerId
     * @param processInstanceId
     * @return Response
     * @throws RedHatPAMAdapterException
     */
    Response getAvailableSignals(CloseableHttpClient httpClient, Context context, String containerId,
            String processInstanceId) throws RedHatPAMAdapterException;

    /**
     * This method would fetch process instance from KIE server based on Container ID, process ID and process instance ID.
     *
     * This will call RedHat PAM API with an endpoint: <br>
     * {@code GET /services/rest/server/containers/{cId}/processes/{pId}/instances/{pInstanceId}}<br>
     *
     * The response would be:<br>
     * {@code {"process-instance":{"values":{"map":{"entry":[]}},"process-id":"com.redhat._46.deploy.template_Site_extract","process-name":"com.redhat._46.deploy.template.Site-extract","process-instance-id":5,"variables":{"type":"com.redhat._46.deploy.template.Site-extract","content":"...JSON object..."},"tasks":{"task-summary":[]}}}}<br>
     *
     * @param httpClient
     * @param context
     * @param containerId
     * @param processInstanceId
     * @param withVars
     * @return Response
     * @throws RedHatPAMAdapterException
     */
    Response getProcessInstance(CloseableHttpClient httpClient, Context context, String containerId, String processInstanceId,
            String withVars) throws RedHatPAMAdapterException;

    /**
     * This method will start a process instance for a given KIE container ID, case definition ID and context data.
     * This will call RedHat PAM API followed by POST method and with an endpoint: <br>
     * {@code POST /services/rest/server/containers/{cId}/cases/instances/{cDefinitionId}}<br>
     *
     * @param httpClient
     * @param context
     * @param containerId
     * @param caseDefinitionId
     * @param payload
     * @return Response
     * @throws RedHatPAMAdapterException
     */
    Response startCase(CloseableHttpClient httpClient, Context context, String containerId, String caseDefinitionId,
            String payload) throws RedHatPAMAdapterException;

    /**
     * This method will fetch a case instance from KIE server for a given KIE container ID and case instance ID.
     * This will call RedHat PAM API with an endpoint: <br>
     * {@code GET /services/rest/server/containers/{cId}/cases/instances/{caseId}?withData=true}<br>
     *
     * @param httpClient
     * @param context
     * @param containerId
     * @param caseId
     * @return Response
     * @throws RedHatPAMAdapterException
     */
    Response getCaseInstance(CloseableHttpClient httpClient, Context context, String containerId, String caseId)
            throws RedHatPAMAdapterException;

    /**
     * This method will close a case instance from KIE server for a given KIE container ID and case instance ID.
     *
     * This will call RedHat PAM API followed by DELETE method and with an endpoint: <br>
     * {@code DELETE /services/rest/server/containers/{cId}/cases/instances/{caseId}?destroy=true}<br>
     *
     * @param httpClient
     * @param context
     * @param containerId
     * @param caseId
     * @param comment
     * @return Response
     * @throws RedHatPAMAdapterException
     */
    Response closeCaseInstance(CloseableHttpClient httpClient, Context context, String containerId, String caseId,
            String comment) throws RedHatPAMAdapterException;

    /**
     * This method will cancel a case instance from KIE server for a given KIE container ID and case instance ID.
     * This will call RedHat PAM API followed by DELETE method and with an endpoint: <br>
     * {@code DELETE /services/rest/server/containers/{cId}/cases/instances/{caseId}}<br>
     *
     * @param httpClient
     * @param context
     * @param containerId
     * @param caseId
     * @param destroy
     * @return Response
     * @throws RedHatPAMAdapterException
     */
    Response cancelCaseInstance(CloseableHttpClient httpClient, Context context, String containerId, String caseId,
            String destroy) throws RedHatPAMAdapterException;

    /**
     * This method will add a dynamic task to the case instance on KIE server for a given KIE container ID and case instance ID.
     * This will call RedHat PAM API followed by POST method and with an endpoint: <br>
     * {@code POST /services/rest/server/containers/{cId}/cases/instances/{caseId}/tasks}<br>
     *
     * @param httpClient
     * @param context
     * @param containerId
     * @param caseId
     * @param payload
     * @return Response
     * @throws RedHatPAMAdapterException
     */
    Response addDynamicTaskToCase(CloseableHttpClient httpClient, Context context, String containerId, String caseId,
            String payload) throws RedHatPAMAdapterException;

    /**
     * This method would start a task for a given KIE container ID, task ID and user ID(optional).
     * This will call RedHat PAM API followed by PUT method and with an endpoint: <br>
     * {@code PUT /services/rest/server/containers/{CId}/tasks/{TId}/states/started}<br>
     *
     * @param httpClient
     * @param context
     * @param containerId
     * @param taskId
     * @param userId
     * @return Response
     * @throws RedHatPAMAdapterException
     */
    Response startTask(CloseableHttpClient httpClient, Context context, String containerId, String taskId,
            String userId) throws RedHatPAMAdapterException;

    /**
     * This method would stop a task for a given KIE container ID, task ID and user ID(optional).
     * This will call RedHat PAM API followed by PUT method and with an endpoint: <br>
     * {@code PUT /services/rest/server/containers/{CId}/tasks/{TId}/states/stopped}<br>
     *
     * @param httpClient
     * @param context
     * @param containerId
     * @param taskId
     * @param userId
     * @return Response
     * @throws RedHatPAMAdapterException
     */
    Response stopTask(CloseableHttpClient httpClient, Context context, String containerId, String taskId, String userId)
            throws RedHatPAMAdapterException;

    /**
     * This method would suspend a task for a given KIE container ID, task ID and user ID(optional).
     * This will call RedHat PAM API followed by PUT method and with an endpoint: <br>
     * {@code PUT /services/rest/server/containers/{CId}/tasks/{TId}/states/suspended}<br>
     *
     * @param httpClient
     * @param context
     * @param containerId
     * @param taskId
     * @param userId
     * @return Response
     * @throws RedHatPAMAdapterException
     */
    Response suspendTask(CloseableHttpClient httpClient, Context context, String containerId, String taskId,
            String userId) throws RedHatPAMAdapterException;

    /**
     * This method would resume a task for a given KIE container ID, task ID and user ID(optional).
     * This will call RedHat PAM API followed by PUT method and with an endpoint: <br>
     * {@code PUT /services/rest/server/containers/{CId}/tasks/{TId}/states/resumed}<br>
     *
     * @param httpClient
     * @param context
     * @param containerId
     * @param taskId
     * @param userId
     * @return Response
     * @throws RedHatPAMAdapterException
     */
    Response resumeTask(CloseableHttpClient httpClient, Context context, String containerId, String taskId, String userId)
            throws RedHatPAMAdapterException;

    /**
     * This method would add a comment to task instance created for any specific process instance based on process instance ID.
     * This will call RedHat PAM API followed by POST method and with an endpoint: <br>
     * {@code POST /services/rest/server/containers/{CId}/tasks/{TId}/comments}<br>
     *
     * @param httpClient
     * @param context
     * @param containerId
     * @param taskId
     * @param comment
     * @return long
     * @throws RedHatPAMAdapterException
     */
    long addCommentToTaskInstance(CloseableHttpClient httpClient, Context context, String containerId, String taskId,
            String comment) throws RedHatPAMAdapterException;

    /**
     * This method would complete a task for a given KIE container ID, task ID and user ID(optional).
     * This will call RedHat PAM API followed by PUT method and with an endpoint: <br>
     * {@code PUT /services/rest/server/containers/instances/tasks/{inboundTPId}/states/completed}<br>
     * The response would be:<br>
     * {@code {'param':[{'value':'{value}','name':'{name}'}, ...]}}<br>
     *
     * @param httpClient
     * @param context
     * @param containerId
     * @param taskInstanceId
     * @param userId
     * @param autoProgress
     * @param body
     * @return Response
     * @throws RedHatPAMAdapterException
     */
    Response completeTask(CloseableHttpClient httpClient, Context context, String containerId, String taskInstanceId,
            String userId, String autoProgress, String body) throws RedHatPAMAdapterException;

    /**
     * This method would get a task for a given task ID.
     * This will call RedHat PAM API with an endpoint: <br>
     * {@code GET /services/rest/server/queries/tasks/instances/{taskId}}<br>
     *
     * @param httpClient
     * @param context
     * @param taskInstanceId
     * @param withSLA
     * @return Response
     * @throws RedHatPAMAdapterException
     */
    Response getTaskById(CloseableHttpClient httpClient, Context context, String taskInstanceId, String withSLA)
            throws RedHatPAMAdapterException;

    /**
     * This method would skip a task for a given KIE container ID, task ID and user ID(optional).
     * This will call RedHat PAM API followed by PUT method and with an endpoint: <br>
     * {@code PUT /services/rest/server/containers/instances/tasks/{inboundTPId}/states/skipped}<br>
     *
     * @param httpClient
     * @param context
     * @param containerId
     * @param taskId
     * @param userId
     * @return Response
     * @throws RedHatPAMAdapterException
     */
    Response skipTask(CloseableHttpClient httpClient, Context context, String containerId, String taskId, String userId)
            throws RedHatPAMAdapterException;

    /**
     * This method would fail a task for a given KIE container ID, task ID and user ID(optional).
     * This will call RedHat PAM API followed by PUT method and with an endpoint: <br>
     * {@code PUT /services/rest/server/containers/instances/tasks/{inboundTPId}/states/failed}<br>
     *
     * @param httpClient
     * @param context
     * @param containerId
     * @param taskId
     * @param userId
     * @param body
     * @return Response
     * @throws RedHatPAMAdapterException
     */
    Response failTask(CloseableHttpClient httpClient, Context context, String containerId, String taskId, String userId,
            String body) throws RedHatPAMAdapterException;

    /**
     * This method would delegate a task for a given KIE container ID, task ID, user ID and target user ID.
     * This will call RedHat PAM API followed by PUT method and with an endpoint: <br>
     * {@code PUT /services/rest/server/containers/instances/tasks/{inboundTPId}/states/delegated}<br>
     *
     * @param httpClient
     * @param context
     * @param containerId
     * @param taskId
     * @param userId
     * @param targetUserId
     * @return Response
     * @throws RedHatPAMAdapterException
     */
    Response delegateTask(CloseableHttpClient httpClient, Context context, String containerId, String taskId,
            String userId, String targetUserId) throws RedHatPAMAdapterException;

    /**
     * This method will fetch all comments for a given KIE container ID and task instance ID.
     * This will call RedHat PAM API with an endpoint: <br>
     * {@code GET /services/rest/server/containers/{cId}/tasks/{TId}/comments}<br>
     *
     * @param httpClient
     * @param context
     * @param containerId
     * @param taskInstanceId
     * @return Response
     * @throws RedHatPAMAdapterException
     */
    Response getCommentsByTaskId(CloseableHttpClient httpClient, Context context, String containerId,
            String taskInstanceId) throws RedHatPAMAdapterException;

    /**
     * This method will create query definition for given name and valid SQL expression.
     * This will call RedHat PAM API with an endpoint: <br>
     * {@code POST /services/rest/server/queries/definitions}
     * 
     * @param httpClient
     * @param context
     * @param queryName
     * @param payload
     * @return Response
     * @throws RedHatPAMAdapterException
     */
    Response createQueryDefinition(CloseableHttpClient httpClient, Context context, String queryName,
            String payload) throws RedHatPAMAdapterException;

    /**
     * Custom query is a common mechanism to run queries against the PAM Data Index database. This feature enables to 
     * include any column from the involved database tables, to provide more dynamic, tailored, custom set of data.<br>
     * <br>
     * It is recommended to pass page size and sort option, if applicable. Once a custom query definition is registered
     * via {@link #createQueryDefinition(CloseableHttpClient, Context, String, String)}, then this method can be used to
     * run this query.
     * 
     * This will call RedHat PAM API with an endpoint: <br>
     * <pre>{@code POST /services/rest/server/queries/filters/tasks/dataset/endpoint}</pre>
     * 
     * @param httpClient
     * @param context
     * @param queryName
     * @param payload
     * @param mapper
     * @param builder
     * @param page
     * @param pageSize
     * @return Response
     * @throws RedHatPAMAdapterException
     */
    Response runQueryFiltered(CloseableHttpClient httpClient, Context context, String queryName, String payload,
            String mapper, String builder, String page, String pageSize) throws RedHatPAMAdapterException;
}
