/*
 * Exposes Red Hat PAM operations as annotated service methods, covering KIE containers, DMN rules,
 * processes, cases, tasks and custom queries, and each method wraps one call on a shared
 * RedHatPAMService. Every method runs the same steps in the same order:
 * RedHatPAMUtils.validateInjectedResourceAndContext checks the injected connection manager, login
 * manager and context, validateEmptyRequestParams checks the inputs the operation needs, and only
 * then is the service called with an HTTP client taken from one of the managers. Most methods
 * return the backend response text through getBackendResponse on the service result, while
 * startProcess and addCommentToTaskInstance return a long from the service directly. Inputs left
 * out of the empty check are forwarded exactly as received.
 */
package com.wellato.adapter.redhatpam;

import com.wellato.adapter.annotations.Adapter;
import com.wellato.adapter.annotations.service.Service;
import com.wellato.adapter.annotations.service.ServiceElement;
import com.wellato.adapter.annotations.service.ServiceReturnElement;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.redhatpam.connection.RedHatPAMConnectionManager;
import com.wellato.adapter.redhatpam.connection.RedHatPAMLoginManager;
import com.wellato.adapter.redhatpam.exception.RedHatPAMAdapterException;
import com.wellato.adapter.redhatpam.service.RedHatPAMService;
import com.wellato.adapter.redhatpam.service.RedHatPAMServiceImpl;
import com.wellato.adapter.redhatpam.util.RedHatPAMUtils;

@Adapter(name = "Red Hat PAM", displayName = "Red Hat PAM", description = "The Red Hat PAM Adapter exposes the APIs for invocation of business rules", author = "Example Corp", supportedFeatures = {
		Adapter.SupportedFeatureType.INTEGRATION })
public class AnnotatedRedHatPAMAdapter {

	// One service object is created with each adapter instance and shared by every operation, so
	// anything it keeps between calls is shared across them too; the HTTP client and context are
	// handed in on every call rather than stored here.
	private RedHatPAMService redHatPAMService = new RedHatPAMServiceImpl();
	
	/*
	 * getKIEContainers
	 */
	@Service(name = "getKIEContainers", group = "Common", displayName = "Get Deployed KIE Containers")
	@ServiceReturnElement(name = "Response", displayName = "Response")
	public String getKIEContainers(Context context, RedHatPAMConnectionManager pamConnectionManager,
			RedHatPAMLoginManager rhPAMLoginManager) throws RedHatPAMAdapterException {

		// Checked first, so the service is never reached before the injected managers and context
		// have gone through validation.
		RedHatPAMUtils.validateInjectedResourceAndContext(pamConnectionManager, rhPAMLoginManager, context);

		// This operation has no request inputs, so there is no empty-parameter step; unlike the
		// other methods it takes its HTTP client from the login manager rather than the connection
		// manager, and it returns the backend response text from the service result.
		return redHatPAMService.getKIEContainers(rhPAMLoginManager.getHttpClient(), context).getBackendResponse();
	}
	
	/*
	 * getDMNs
	 */
	@Service(name = "getDMNs", group = "DMNs", displayName = "Get Decision Model Notations from Deployed KIE Container")
	@ServiceReturnElement(name = "Response", displayName = "Response")
	public String getDMNs(@ServiceElement(name = "containerId", displayName = "containerId", scope = "constant") String containerId, Context context,
			RedHatPAMConnectionManager pamConnectionManager, RedHatPAMLoginManager rhPAMLoginManager) throws RedHatPAMAdapterException {

		// Here and in getKIEContainers the Context comes before the two managers in the parameter
		// list, while every later method takes it last; the validation call always receives them
		// in the same order regardless.
		RedHatPAMUtils.validateInjectedResourceAndContext(pamConnectionManager, rhPAMLoginManager, context);

		// containerId is this operation's only input and goes through the empty check before any
		// HTTP client is fetched.
		RedHatPAMUtils.validateEmptyRequestParams(containerId);
		
		// The container id selects which deployed KIE container's DMN models the service is asked
		// for, and the backend response text from the result is returned as the String value.
		return redHatPAMService.getDMNsDeployedInKIEContainers(pamConnectionManager.getHttpClient(), context, containerId).getBackendResponse();
	}

	/*
	 * invokeDMNRule
	 */
	@Service(name = "invokeDMNRule", group = "DMNs", displayName = "Invoke rule on DMN context in KIE container")
	@ServiceReturnElement(name = "Response", displayName = "Response")
	public String invokeDMNRule(@ServiceElement(name = "containerId", displayName = "container-id", scope = "constant") String containerId,
			@ServiceElement(name = "modelNameSpace", displayName = "model-namespace", scope = "constant") String modelNameSpace,
			@ServiceElement(name = "modelName", displayName = "model-name", scope = "constant") String modelName,
			@ServiceElement(name = "dmnContext", displayName = "dmn-context") String dmnContext,
			RedHatPAMConnectionManager pamConnectionManager, RedHatPAMLoginManager rhPAMLoginManager, Context context) throws RedHatPAMAdapterException {

		// Same first step as every operation: the managers and context are validated before inputs
		// are looked at.
		RedHatPAMUtils.validateInjectedResourceAndContext(pamConnectionManager, rhPAMLoginManager, context);

		// All four inputs go through the empty check, dmnContext included, and they must pass it
		// before the payload is built on the next step.
		RedHatPAMUtils.validateEmptyRequestParams(containerId, modelNameSpace, modelName, dmnContext);
		
		// The model namespace, model name and DMN context are combined into one payload string by
		// RedHatPAMUtils; containerId is not part of it and is handed to the service separately.
		String payload = RedHatPAMUtils.preparePayload(modelNameSpace, modelName, dmnContext);
		
		// The service sends the prepared payload against the given container; only the backend
		// response text from its result comes back to the caller.
		return redHatPAMService.invokeRuleOnDMNContext(pamConnectionManager.getHttpClient(), context, containerId, payload).getBackendResponse();
	}
	
	/*
	 * Starts a new process instance of a specified process with optional process variables
	 */
	@Service(name = "startProcess", group = "Processes", displayName = "Starts a new process instance of a specified process with optional process variables")
	@ServiceReturnElement(name = "processInstanceId", displayName = "process-instance-id")
	public long startProcess(@ServiceElement(name = "containerId", displayName = "container-id", scope = "constant") String containerId,
			@ServiceElement(name = "processId", displayName = "process-id", scope = "request") String processId,
			@ServiceElement(name = "processVariables", displayName = "process-variables") String processVariables,
			RedHatPAMConnectionManager pamConnectionManager, RedHatPAMLoginManager rhPAMLoginManager, Context context) throws RedHatPAMAdapterException {

		// Resources and context are validated ahead of the process inputs, matching the order used
		// by every other operation.
		RedHatPAMUtils.validateInjectedResourceAndContext(pamConnectionManager, rhPAMLoginManager, context);

		// Only containerId and processId are checked; processVariables is optional and is passed
		// on as received, even when null or empty.
		RedHatPAMUtils.validateEmptyRequestParams(containerId, processId);
		
		// The service returns the new process instance id as a long, so unlike most methods here
		// there is no getBackendResponse step, which matches the return element named
		// processInstanceId.
		return redHatPAMService.startProcess(pamConnectionManager.getHttpClient(), context, containerId, processId, processVariables);
	}
	
	/*
	 * Signals a specified process instance with a specified signal name and optional signal data
	 */
	@Service(name = "signalProcessInstance", group = "Processes", displayName = "Signals a specified process instance with a specified signal name and optional signal data")
	@ServiceReturnElement(name = "Response", displayName = "Response")
	public String signalProcessInstance(@ServiceElement(name = "containerId", displayName = "container-id", scope = "constant") String containerId,
			@ServiceElement(name = "processInstanceId", displayName = "processInstance-id", scope = "request") String processInstanceId,
			@ServiceElement(name = "signalName", displayName = "signal-name", scope = "request") String signalName,
			@ServiceElement(name = "signalData", displayName = "signal-data") String signalData ,
			RedHatPAMConnectionManager pamConnectionManager, RedHatPAMLoginManager rhPAMLoginManager, Context context) throws RedHatPAMAdapterException {

		// Validates the injected resources before the signal inputs.
		RedHatPAMUtils.validateInjectedResourceAndContext(pamConnectionManager, rhPAMLoginManager, context);

		// The container, the process instance id and the signal name are all required; signalData
		// is optional and is left out of the check.
		RedHatPAMUtils.validateEmptyRequestParams(containerId, processInstanceId, signalName);
		
		// Arguments reach the service in the same order as this method's inputs, after the HTTP
		// client and context, and the backend response text is returned.
		return redHatPAMService.signalProcessInstance(pamConnectionManager.getHttpClient(), context, containerId, processInstanceId, signalName, signalData)
				.getBackendResponse();
	}
	
	/*
	 * Returns all available signal names for a specified process instance.
	 */
	@Service(name = "getAvailableSignals", group = "Processes", displayName = "Returns all available signal names for a specified process instance.")
	@ServiceReturnElement(name = "Response", displayName = "Response")
	public String getAvailableSignals(@ServiceElement(name = "containerId", displayName = "containerId", scope = "constant") String containerId,
			@ServiceElement(name = "processInstanceId", displayName = "process-instance-id", scope = "request") String processInstanceId,
			RedHatPAMConnectionManager pamConnectionManager, RedHatPAMLoginManager rhPAMLoginManager, Context context) throws RedHatPAMAdapterException {

		// Resource and context validation comes first here as well.
		RedHatPAMUtils.validateInjectedResourceAndContext(pamConnectionManager, rhPAMLoginManager, context);

		// Both the container and the process instance id must pass the empty check, since together
		// they name the instance whose signals are listed.
		RedHatPAMUtils.validateEmptyRequestParams(containerId, processInstanceId);
		
		// The backend response text holding the available signal names is returned without further
		// handling in this class.
		return redHatPAMService.getAvailableSignals(pamConnectionManager.getHttpClient(), context, containerId, processInstanceId).getBackendResponse();
	}
	
	/*
	 * Returns information about a specified process instance in a specified KIE container.
	 */
	@Service(name = "getProcessInstance", group = "Processes", displayName = "Returns information about a specified process instance in a specified KIE container.")
	@ServiceReturnElement(name = "Response", displayName = "Response")
	public String getProcessInstance(@ServiceElement(name = "containerId", displayName = "containerId", scope = "constant") String containerId,
			@ServiceElement(name = "processInstanceId", displayName = "process-instance-id", scope = "request") String processInstanceId,
			@ServiceElement(name = "withVars", displayName = "with-vars", scope = "request") String withVars,
			RedHatPAMConnectionManager pamConnectionManager, RedHatPAMLoginManager rhPAMLoginManager, Context context) throws RedHatPAMAdapterException {

		// The injected managers and context are validated before the instance inputs.
		RedHatPAMUtils.validateInjectedResourceAndContext(pamConnectionManager, rhPAMLoginManager, context);

		// withVars is request-scoped yet optional: it is not in the empty check and reaches the
		// service as the String given, which may be null.
		RedHatPAMUtils.validateEmptyRequestParams(containerId, processInstanceId);
		
		// containerId and processInstanceId identify the instance; the service result is unwrapped
		// to its backend response text.
		return redHatPAMService.getProcessInstance(pamConnectionManager.getHttpClient(), context, containerId, processInstanceId, withVars).getBackendResponse();
	}
	
	/*
	 * Starts a new case instance for a specified case definition.
	 */
	@Service(name = "startCase", group = "Cases", displayName = "Starts a new case instance for a specified case definition.")
	@ServiceReturnElement(name = "caseId", displayName = "case-id")
	public String startCase(@ServiceElement(name = "containerId", displayName = "container-id", scope = "constant") String containerId,
			@ServiceElement(name = "caseDefId", displayName = "casedef-id", scope = "request") String caseDefId,
			@ServiceElement(name = "caseVariables", displayName = "case-variables", scope = "request") String caseVariables,
			RedHatPAMConnectionManager pamConnectionManager, RedHatPAMLoginManager rhPAMLoginManager, Context context) throws RedHatPAMAdapterException {

		// The managers and context are validated before the case inputs.
		RedHatPAMUtils.validateInjectedResourceAndContext(pamConnectionManager, rhPAMLoginManager, context);

		// Only containerId and caseDefId are required; caseVariables is request-scoped but
		// optional and skips the check.
		RedHatPAMUtils.validateEmptyRequestParams(containerId, caseDefId);
		
		// The return element is named caseId, and the value given back is what getBackendResponse
		// yields from the service result.
		return redHatPAMService.startCase(pamConnectionManager.getHttpClient(), context, containerId, caseDefId, caseVariables).getBackendResponse();
	}
	
	/*
	 * Returns information about a specified case instance.
	 */
	@Service(name = "getCaseInstance", group = "Cases", displayName = "Returns information about a specified case instance.")
	@ServiceReturnElement(name = "Response", displayName = "Response")
	public String getCaseInstance(@ServiceElement(name = "containerId", displayName = "container-id", scope = "constant") String containerId,
			@ServiceElement(name = "caseId", displayName = "case-id", scope = "request") String caseId,
			RedHatPAMConnectionManager pamConnectionManager, RedHatPAMLoginManager rhPAMLoginManager, Context context) throws RedHatPAMAdapterException {

		// Validation of injected resources precedes input checks, as everywhere in this class.
		RedHatPAMUtils.validateInjectedResourceAndContext(pamConnectionManager, rhPAMLoginManager, context);

		// Both identifiers are required because the case instance is addressed by container and
		// case id together.
		RedHatPAMUtils.validateEmptyRequestParams(containerId, caseId);
		
		// The backend response text from the service result is returned unchanged by this method.
		return redHatPAMService.getCaseInstance(pamConnectionManager.getHttpClient(), context, containerId, caseId).getBackendResponse();
	}
	
	/*
	 * Closes a specified case instance.
	 */
	@Service(name = "closeCaseInstance", group = "Cases", displayName = "Closes a specified case instance.")
	@ServiceReturnElement(name = "Response", displayName = "Response")
	public String closeCaseInstance(@ServiceElement(name = "containerId", displayName = "container-id", scope = "constant") String containerId,
			@ServiceElement(name = "caseId", displayName = "case-id", scope = "request") String caseId,
			@ServiceElement(name = "comments", displayName = "comments", scope = "request") String comments,
			RedHatPAMConnectionManager pamConnectionManager, RedHatPAMLoginManager rhPAMLoginManager, Context context) throws RedHatPAMAdapterException {

		// The managers and context are validated first.
		RedHatPAMUtils.validateInjectedResourceAndContext(pamConnectionManager, rhPAMLoginManager, context);

		// comments is request-scoped but not checked, so closing a case with no comment text
		// reaches the service with whatever was passed.
		RedHatPAMUtils.validateEmptyRequestParams(containerId, caseId);
		
		// The comments value is forwarded after the case id; the backend response text is
		// returned.
		return redHatPAMService.closeCaseInstance(pamConnectionManager.getHttpClient(), context, containerId, caseId, comments).getBackendResponse();
	}
	
	/*
	 * Aborts or permanently destroys a specified case instance.
	 */
	@Service(name = "cancelCaseInstance", group = "Cases", displayName = "Aborts or permanently destroys a specified case instance.")
	@ServiceReturnElement(name = "Response", displayName = "Response")
	public String cancelCaseInstance(@ServiceElement(name = "containerId", displayName = "container-id", scope = "constant") String containerId,
			@ServiceElement(name = "caseId", displayName = "case-id", scope = "request") String caseId,
			@ServiceElement(name = "destroy", displayName = "allows to destroy case instance, defaults to false", scope = "request") String destroy,
			RedHatPAMConnectionManager pamConnectionManager, RedHatPAMLoginManager rhPAMLoginManager, Context context) throws RedHatPAMAdapterException {

		// The managers and context are validated first.
		RedHatPAMUtils.validateInjectedResourceAndContext(pamConnectionManager, rhPAMLoginManager, context);

		// destroy is optional and not checked; the display text says it defaults to false, but
		// this method does no defaulting and passes the String on as received.
		RedHatPAMUtils.validateEmptyRequestParams(containerId, caseId);
		
		// Whether the case is aborted or destroyed is left to the service, which receives destroy
		// as its last argument.
		return redHatPAMService.cancelCaseInstance(pamConnectionManager.getHttpClient(), context, containerId, caseId, destroy).getBackendResponse();
	}

	/*
	 * Adds a dynamic user task or service task to the specified case instance.
	 */
	@Service(name = "addDynamicTaskToCase", group = "Cases", displayName = "Adds a dynamic user task or service task to the specified case instance.")
	@ServiceReturnElement(name = "Response", displayName = "Response")
	public String addDynamicTaskToCase(@ServiceElement(name = "containerId", displayName = "container-id", scope = "constant") String containerId,
			@ServiceElement(name = "caseId", displayName = "case-id", scope = "request") String caseId,
			@ServiceElement(name = "dynamicTaskData", displayName = "dynamicTask-data") String dynamicTaskData,
			RedHatPAMConnectionManager pamConnectionManager, RedHatPAMLoginManager rhPAMLoginManager, Context context) throws RedHatPAMAdapterException {

		// The injected managers and context are validated before the task data.
		RedHatPAMUtils.validateInjectedResourceAndContext(pamConnectionManager, rhPAMLoginManager, context);

		// Unlike most body-like inputs in this class, dynamicTaskData is required here and goes
		// through the empty check with the container and case ids.
		RedHatPAMUtils.validateEmptyRequestParams(containerId, caseId, dynamicTaskData);
		
		// The task data is handed to the service as the String given; the backend response text is
		// returned.
		return redHatPAMService.addDynamicTaskToCase(pamConnectionManager.getHttpClient(), context, containerId, caseId, dynamicTaskData).getBackendResponse();
	}
	
	/*
	 * Starts a specified task instance.
	 */
	@Service(name = "startTask", group = "Task", displayName = "Starts a specified task instance.")
	@ServiceReturnElement(name = "Response", displayName = "Response")
	public String startTask(@ServiceElement(name = "containerId", displayName = "container-id", scope = "constant") String containerId,
			@ServiceElement(name = "taskInstanceId", displayName = "task-instance-id", scope = "request") String taskInstanceId,
			@ServiceElement(name = "user", displayName = "user-id") String userId,
			RedHatPAMConnectionManager pamConnectionManager, RedHatPAMLoginManager rhPAMLoginManager, Context context) throws RedHatPAMAdapterException {

		// Validation of injected resources runs before the task inputs.
		RedHatPAMUtils.validateInjectedResourceAndContext(pamConnectionManager, rhPAMLoginManager, context);

		// Only the container and task instance id are checked; userId is optional and is passed on
		// even when null or empty.
		RedHatPAMUtils.validateEmptyRequestParams(containerId, taskInstanceId);
		
		// The service receives the optional user after the task id, and the backend response text
		// is returned.
		return redHatPAMService.startTask(pamConnectionManager.getHttpClient(), context, containerId, taskInstanceId, userId).getBackendResponse();
	}
	
	/*
	 * Stops a specified task instance
	 */
	@Service(name = "stopTask", group = "Task", displayName = "Stops a specified task instance")
	@ServiceReturnElement(name = "Response", displayName = "Response")
	public String stopTask(@ServiceElement(name = "containerId", displayName = "container-id", scope = "constant") String containerId,
			@ServiceElement(name = "taskInstanceId", displayName = "task-instance-id", scope = "request") String taskInstanceId,
			@ServiceElement(name = "user", displayName = "user-id") String userId,
			RedHatPAMConnectionManager pamConnectionManager, RedHatPAMLoginManager rhPAMLoginManager, Context context) throws RedHatPAMAdapterException {

		// The managers and context are validated first.
		RedHatPAMUtils.validateInjectedResourceAndContext(pamConnectionManager, rhPAMLoginManager, context);

		// Same required pair as the other task operations, containerId and taskInstanceId, with
		// userId left optional.
		RedHatPAMUtils.validateEmptyRequestParams(containerId, taskInstanceId);
		
		// Stopping is delegated to the service with the same argument layout as startTask.
		return redHatPAMService.stopTask(pamConnectionManager.getHttpClient(), context, containerId, taskInstanceId, userId).getBackendResponse();
	}
	
	/*
	 * Suspends a specified task instance
	 */
	@Service(name = "suspendTask", group = "Task", displayName = "Suspends a specified task instance")
	@ServiceReturnElement(name = "Response", displayName = "Response")
	public String suspendTask(@ServiceElement(name = "containerId", displayName = "container-id", scope = "constant") String containerId,
			@ServiceElement(name = "taskInstanceId", displayName = "task-instance-id", scope = "request") String taskInstanceId,
			@ServiceElement(name = "user", displayName = "user-id") String userId,
			RedHatPAMConnectionManager pamConnectionManager, RedHatPAMLoginManager rhPAMLoginManager, Context context) throws RedHatPAMAdapterException {

		// Resource and context validation comes first.
		RedHatPAMUtils.validateInjectedResourceAndContext(pamConnectionManager, rhPAMLoginManager, context);

		// The required inputs match the other single-task operations; the user id is optional.
		RedHatPAMUtils.validateEmptyRequestParams(containerId, taskInstanceId);
		
		// The service result is unwrapped to the backend response text.
		return redHatPAMService.suspendTask(pamConnectionManager.getHttpClient(), context, containerId, taskInstanceId, userId).getBackendResponse();
	}
	
	/*
	 * Resumes a specified task instance.
	 */
	@Service(name = "resumeTask", group = "Task", displayName = "Resumes a specified task instance.")
	@ServiceReturnElement(name = "Response", displayName = "Response")
	public String resumeTask(@ServiceElement(name = "containerId", displayName = "containerId", scope = "constant") String containerId,
			@ServiceElement(name = "taskInstanceId", displayName = "task-instance-id", scope = "request") String taskInstanceId,
			@ServiceElement(name = "user", displayName = "user-id") String userId,
			RedHatPAMConnectionManager pamConnectionManager, RedHatPAMLoginManager rhPAMLoginManager, Context context) throws RedHatPAMAdapterException {

		// The injected managers and context are validated first.
		RedHatPAMUtils.validateInjectedResourceAndContext(pamConnectionManager, rhPAMLoginManager, context);

		// containerId and taskInstanceId must pass the empty check; userId does not.
		RedHatPAMUtils.validateEmptyRequestParams(containerId, taskInstanceId);
		
		// Resuming uses the same call shape as suspendTask, with the backend response text
		// returned.
		return redHatPAMService.resumeTask(pamConnectionManager.getHttpClient(), context, containerId, taskInstanceId, userId).getBackendResponse();
	}
	
	/*
	 * Adds a comment to a specified task instance and returns the ID of the new comment.
	 */
	@Service(name = "addCommentToTaskInstance", group = "Task", displayName = "Adds a comment to a specified task instance and returns the ID of the new comment.")
	@ServiceReturnElement(name = "commentId", displayName = "commentId")
	public long addCommentToTaskInstance(@ServiceElement(name = "containerId", displayName = "containerId", scope = "constant") String containerId,
			@ServiceElement(name = "taskInstanceId", displayName = "task-instance-id", scope = "request") String taskInstanceId,
			@ServiceElement(name = "commentData", displayName = "comment-data", scope = "request") String commentData,
			RedHatPAMConnectionManager pamConnectionManager, RedHatPAMLoginManager rhPAMLoginManager, Context context) throws RedHatPAMAdapterException {

		// The managers and context are validated before the comment inputs.
		RedHatPAMUtils.validateInjectedResourceAndContext(pamConnectionManager, rhPAMLoginManager, context);

		// commentData is not in the empty check, so it reaches the service as received even though
		// the task id and container are required.
		RedHatPAMUtils.validateEmptyRequestParams(containerId, taskInstanceId);
		
		// The service returns the new comment id as a long directly, so no getBackendResponse step
		// is needed, matching the return element named commentId.
		return redHatPAMService.addCommentToTaskInstance(pamConnectionManager.getHttpClient(), context, containerId, taskInstanceId, commentData);
	}
	
	/*
	 * Completes a specified task instance.
	 */
	@Service(name = "completeTask", group = "Task", displayName = "Completes a specified task instance.")
	@ServiceReturnElement(name = "Response", displayName = "Response")
	public String completeTask(@ServiceElement(name = "containerId", displayName = "containerId", scope = "constant") String containerId,
			@ServiceElement(name = "taskInstanceId", displayName = "task-instance-id", scope = "request") String taskInstanceId,
			@ServiceElement(name = "user", displayName = "user-id") String userId,
			@ServiceElement(name = "auto-progress", displayName = "auto-progress") String autoProgress,
			@ServiceElement(name = "body", displayName = "body") String body,
			RedHatPAMConnectionManager pamConnectionManager, RedHatPAMLoginManager rhPAMLoginManager, Context context) throws RedHatPAMAdapterException {

		// The injected managers and context are validated first.
		RedHatPAMUtils.validateInjectedResourceAndContext(pamConnectionManager, rhPAMLoginManager, context);

		// Only the container and task id are required; userId, autoProgress and body are all
		// optional and skip the check.
		RedHatPAMUtils.validateEmptyRequestParams(containerId, taskInstanceId);
		
		// The optional values reach the service in the order user, autoProgress, body, after the
		// task id; the backend response text is returned.
		return redHatPAMService.completeTask(pamConnectionManager.getHttpClient(), context, containerId, taskInstanceId, userId, autoProgress, body).getBackendResponse();
	}
	
	/*
	 * Returns information about a specified task instance.
	 */
	@Service(name = "getTaskById", group = "Task", displayName = "Returns information about a specified task instance.")
	@ServiceReturnElement(name = "Response", displayName = "Response")
	public String getTaskById(@ServiceElement(name = "taskInstanceId", displayName = "task-instance-id", scope = "request") String taskInstanceId,
			@ServiceElement(name = "withSLA", displayName = "with-sla") String withSLA,
			RedHatPAMConnectionManager pamConnectionManager, RedHatPAMLoginManager rhPAMLoginManager, Context context) throws RedHatPAMAdapterException {

		// Resource and context validation runs first even though this lookup needs no container.
		RedHatPAMUtils.validateInjectedResourceAndContext(pamConnectionManager, rhPAMLoginManager, context);

		// This is the only task operation without a containerId, so the task instance id alone is
		// checked; withSLA is optional.
		RedHatPAMUtils.validateEmptyRequestParams(taskInstanceId);
		
		// The service is called without a container id, taking the task id and withSLA, and the
		// backend response text is returned.
		return redHatPAMService.getTaskById(pamConnectionManager.getHttpClient(), context, taskInstanceId, withSLA).getBackendResponse();
	}
	
	/*
	 * Skips a specified task instance within the sequence of tasks in the process instance.
	 */
	@Service(name = "skipTask", group = "Task", displayName = "Skips a specified task instance within the sequence of tasks in the process instance.")
	@ServiceReturnElement(name = "Response", displayName = "Response")
	public String skipTask(@ServiceElement(name = "containerId", displayName = "containerId", scope = "constant") String containerId,
			@ServiceElement(name = "taskInstanceId", displayName = "task-instance-id", scope = "request") String taskInstanceId,
			@ServiceElement(name = "user", displayName = "user-id") String userId,
			RedHatPAMConnectionManager pamConnectionManager, RedHatPAMLoginManager rhPAMLoginManager, Context context) throws RedHatPAMAdapterException {

		// The managers and context are validated first.
		RedHatPAMUtils.validateInjectedResourceAndContext(pamConnectionManager, rhPAMLoginManager, context);

		// The required pair is containerId and taskInstanceId; the user id is optional.
		RedHatPAMUtils.validateEmptyRequestParams(containerId, taskInstanceId);
		
		// Skipping is delegated to the service with the same argument layout as the other
		// single-task calls.
		return redHatPAMService.skipTask(pamConnectionManager.getHttpClient(), context, containerId, taskInstanceId, userId).getBackendResponse();
	}
	
	/*
	 * Fails a specified task instance.
	 */
	@Service(name = "failTask", group = "Task", displayName = "Fails a specified task instance.")
	@ServiceReturnElement(name = "Response", displayName = "Response")
	public String failTask(@ServiceElement(name = "containerId", displayName = "containerId", scope = "constant") String containerId,
			@ServiceElement(name = "taskInstanceId", displayName = "task-instance-id", scope = "request") String taskInstanceId,
			@ServiceElement(name = "user", displayName = "user-id") String userId,
			@ServiceElement(name = "body", displayName = "body") String body,
			RedHatPAMConnectionManager pamConnectionManager, RedHatPAMLoginManager rhPAMLoginManager, Context context) throws RedHatPAMAdapterException {

		// The injected managers and context are validated first.
		RedHatPAMUtils.validateInjectedResourceAndContext(pamConnectionManager, rhPAMLoginManager, context);

		// Only the container and task id are checked; userId and body are optional and are
		// forwarded as received.
		RedHatPAMUtils.validateEmptyRequestParams(containerId, taskInstanceId);
		
		// body follows userId in the service call; the backend response text is returned.
		return redHatPAMService.failTask(pamConnectionManager.getHttpClient(), context, containerId, taskInstanceId, userId, body).getBackendResponse();
	}
	
	/*
	 * Delegates a specified task instance to a specified target user as the new task owner.
	 */
	@Service(name = "delegateTask", group = "Task", displayName = "Delegates a specified task instance to a specified target user as the new task owner.")
	@ServiceReturnElement(name = "Response", displayName = "Response")
	public String delegateTask(@ServiceElement(name = "containerId", displayName = "containerId", scope = "constant") String containerId,
			@ServiceElement(name = "taskInstanceId", displayName = "task-instance-id", scope = "request") String taskInstanceId,
			@ServiceElement(name = "user", displayName = "user-id") String userId,
			@ServiceElement(name = "targetUser", displayName = "target-user") String targetUser,
			RedHatPAMConnectionManager pamConnectionManager, RedHatPAMLoginManager rhPAMLoginManager, Context context) throws RedHatPAMAdapterException {

		// The managers and context are validated first.
		RedHatPAMUtils.validateInjectedResourceAndContext(pamConnectionManager, rhPAMLoginManager, context);

		// targetUser is not in the empty check, so a delegation with no target reaches the service
		// with whatever value was passed.
		RedHatPAMUtils.validateEmptyRequestParams(containerId, taskInstanceId);
		
		// The current user precedes the target user in the service call; the backend response text
		// is returned.
		return redHatPAMService.delegateTask(pamConnectionManager.getHttpClient(), context, containerId, taskInstanceId, userId, targetUser).getBackendResponse();
	}
	
	/*
	 * Returns all comments in a specified task instance.
	 */
	@Service(name = "getCommentsByTaskId", group = "Task", displayName = "Returns all comments in a specified task instance.")
	@ServiceReturnElement(name = "Response", displayName = "Response")
	public String getCommentsByTaskId(@ServiceElement(name = "containerId", displayName = "containerId", scope = "constant") String containerId,
			@ServiceElement(name = "taskInstanceId", displayName = "task-instance-id", scope = "request") String taskInstanceId,
			RedHatPAMConnectionManager pamConnectionManager, RedHatPAMLoginManager rhPAMLoginManager, Context context) throws RedHatPAMAdapterException {

		// Resource and context validation runs first.
		RedHatPAMUtils.validateInjectedResourceAndContext(pamConnectionManager, rhPAMLoginManager, context);

		// Both the container and the task instance id are required to address the task whose
		// comments are listed.
		RedHatPAMUtils.validateEmptyRequestParams(containerId, taskInstanceId);
		
		// The backend response text holding the comments is returned without further handling
		// here.
		return redHatPAMService.getCommentsByTaskId(pamConnectionManager.getHttpClient(), context, containerId, taskInstanceId).getBackendResponse();
	}
	
	/*
	 * Returns information about a specified custom query.
	 */
	@Service(name = "createQueryDefinition", group = "Custom_Queries", displayName = "Returns information about a specified custom query.")
	@ServiceReturnElement(name = "Response", displayName = "Response")
	public String createQueryDefinition(@ServiceElement(name = "queryName", displayName = "queryName", scope = "request") String queryName,
			@ServiceElement(name = "payload", displayName = "payload", scope = "request") String payload,
			RedHatPAMConnectionManager pamConnectionManager, RedHatPAMLoginManager rhPAMLoginManager, Context context) throws RedHatPAMAdapterException {

		// The injected managers and context are validated before the query inputs.
		RedHatPAMUtils.validateInjectedResourceAndContext(pamConnectionManager, rhPAMLoginManager, context);

		// Both the query name and its payload are required for a definition to be sent.
		RedHatPAMUtils.validateEmptyRequestParams(queryName, payload);
		
		// No container id is involved; the service takes the query name then the payload, and the
		// backend response text is returned.
		return redHatPAMService.createQueryDefinition(pamConnectionManager.getHttpClient(), context, queryName, payload).getBackendResponse();
	}
	
	/*
	 * Returns the results of a specified custom query and filters the results based on a provided builder or filter request body.
	 */
	@Service(name = "runQueryFiltered", group = "Custom_Queries", displayName = "Returns the results of a specified custom query and filters the results based on a provided builder or filter request body.")
	@ServiceReturnElement(name = "Response", displayName = "Response")
	public String runQueryFiltered(@ServiceElement(name = "queryName", displayName = "queryName", scope = "request") String queryName,
			@ServiceElement(name = "mapper", displayName = "mapper", scope = "request") String mapper,
			@ServiceElement(name = "builder", displayName = "builder", scope = "request") String builder,
			@ServiceElement(name = "page", displayName = "page", scope = "request") String page,
			@ServiceElement(name = "pageSize", displayName = "pageSize", scope = "request") String pageSize,
			@ServiceElement(name = "payload", displayName = "payload", scope = "request") String payload,
			RedHatPAMConnectionManager pamConnectionManager, RedHatPAMLoginManager rhPAMLoginManager, Context context) throws RedHatPAMAdapterException {

		// The managers and context are validated first.
		RedHatPAMUtils.validateInjectedResourceAndContext(pamConnectionManager, rhPAMLoginManager, context);

		// Only queryName and mapper are checked; builder, page, pageSize and payload are optional
		// and reach the service as received.
		RedHatPAMUtils.validateEmptyRequestParams(queryName, mapper);
		
		// The service takes payload right after queryName, ahead of mapper, which differs from
		// this method's own parameter order, so keep the two aligned when changing either
		// signature.
		return redHatPAMService.runQueryFiltered(pamConnectionManager.getHttpClient(), context, queryName, payload, mapper, builder, page, pageSize).getBackendResponse();
	}
}
