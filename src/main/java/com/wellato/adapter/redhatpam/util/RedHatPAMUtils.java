/*
 * Holds static routines used around backend calls. They build the rule-invocation JSON payload,
 * check mandatory parameters, and put auth and endpoint values into the context as session tokens.
 * They also Base64-encode credentials, append query parameters and flatten a JSON object into form
 * pairs. The HTTP helper uses those form pairs for LOGIN requests. Every failure is reported as
 * RedHatPAMAdapterException.
 */
package com.wellato.adapter.redhatpam.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.redhatpam.connection.RedHatPAMConnectionManager;
import com.wellato.adapter.redhatpam.connection.RedHatPAMLoginManager;
import com.wellato.adapter.redhatpam.constants.RedHatPAMAdapterConstants;
import com.wellato.adapter.redhatpam.exception.RedHatPAMAdapterException;
import com.wellato.adapter.redhatpam.request.InvokeRuleRequest;
import com.wellato.mobilefabric.temenos.Logger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;

/*
 * Utility class for support methods
 */
public final class RedHatPAMUtils {

	private static final Logger LOGGER = Logger.getLogger(RedHatPAMUtils.class);
	/**
	 * A single Gson instance is shared by all calls; Gson is safe to reuse across threads.
	 */
	private static final Gson GSON = new Gson();

	private RedHatPAMUtils() {
		// Not called
	}

	/*
	 * Prepare payload by combining model namespace, its name and input json for execution
	 */
	public static String preparePayload(String modelNameSpace, String modelName, String dmnContextJsonInput)
			throws RedHatPAMAdapterException {
		// The input must be a JSON object. Malformed text or another JSON type, such as [1], makes
		// parsing or getAsJsonObject throw, and that is reported as status 400 with code 9110.
		try {
			JsonObject dmnContext = JsonParser.parseString(dmnContextJsonInput).getAsJsonObject();
			InvokeRuleRequest request = new InvokeRuleRequest(modelNameSpace, modelName, dmnContext);
			return GSON.toJson(request);
		} catch (Exception e) {
			LOGGER.E().errorLog(Logger.T, "Error occurred while preparing payload for request.", e);
			throw new RedHatPAMAdapterException("Error occurred while preparing payload for request.", e,
					HttpStatus.SC_BAD_REQUEST, 9110);
		}
	}

	/*
	 * Check if request params are empty or not
	 */
	public static void validateEmptyRequestParams(String... params) throws RedHatPAMAdapterException {
		// Stops at the first null, empty or whitespace-only value. A call with no arguments checks
		// nothing.
		for (String param : params) {
			if (StringUtils.isBlank(param)) {
				throw new RedHatPAMAdapterException("Mandatory parameters for request are blank");
			}
		}
	}

	/*
	 * Validate injected resources and set respective params in context
	 */
    public static void validateInjectedResourceAndContext(RedHatPAMConnectionManager connectionManager, RedHatPAMLoginManager loginManager, Context context) throws RedHatPAMAdapterException {

        // The client is checked first, so a missing client leaves the context unchanged.
        if (connectionManager == null || connectionManager.getHttpClient() == null)
            throw new RedHatPAMAdapterException("Injected Connection Manager or HTTP client is null");

		// A null context is replaced by a local one, so the tokens below are stored without
		// failing.
		context = context == null ? new Context() : context;

        try {
            // Connection-manager credentials take priority and are stored as a Base64 token under
            // AUTH_TOKEN. Otherwise, if all four login-manager fields are non-blank, refresh is
            // called and BEARER, a space and its result are stored under the Authorization key. If
            // neither applies, any token already in the context is left as is. loginManager is
            // dereferenced only when the connection credentials are blank.
            if (StringUtils.isNotBlank(connectionManager.getUsername()) && StringUtils.isNotBlank(connectionManager.getPassword())) {
                LOGGER.D().debugLog(Logger.T, "Setting auth token in context from connection manager.");
                String base64EncodedToken = getAuthToken(connectionManager.getUsername(), connectionManager.getPassword());
                context.putSessionToken(RedHatPAMAdapterConstants.AUTH_TOKEN, base64EncodedToken);
            } else if (StringUtils.isNoneBlank(loginManager.getUserId(), loginManager.getClientId(), loginManager.getPasskey(), loginManager.getLoginUrl())) {
                LOGGER.D().debugLog(Logger.T, "Setting auth token in context from login manager.");
                context.putSessionToken(HttpHeaders.AUTHORIZATION, String.format("%s %s", RedHatPAMAdapterConstants.BEARER, loginManager.refresh(context)));
            } else {
            	LOGGER.D().debugLog(Logger.T, "Passing auth token set in context from external identity provider to service.");
            }

            LOGGER.D().debugLog(Logger.T, "Setting kie-server endpoint URL in context from connection manager.");
            // The endpoint is stored whichever auth branch ran.
            context.putSessionToken(RedHatPAMAdapterConstants.BASE_ENDPOINT, connectionManager.getEndPointUrl());
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Error occurred while fetching parameters from connection/login manager and setting in context.", e);
            throw new RedHatPAMAdapterException("Error occurred while fetching parameters from connection/login manager and setting in context.", e);
        }
    }

	/**
	 * Joins the name and password as name:password in UTF-8 and Base64-encodes the result; no
	 * scheme prefix is added. For example, ab and cd give ab:cd, which encodes to YWI6Y2Q=.
	 */
	public static String getAuthToken(String userName, String password) {
		byte[] userNameAndPwd = String.format("%s:%s", userName, password).getBytes(StandardCharsets.UTF_8);

		return new String(Base64.getEncoder().encode(userNameAndPwd), StandardCharsets.UTF_8);
	}

	public static String addQueryParamsToURI(String uri, Map<String, String> queryParamMap)
			throws RedHatPAMAdapterException {
		URIBuilder uriBuilder = null;
		try {
			// An unparsable URI throws here and is wrapped below, so uriBuilder is never null at
			// the return.
			uriBuilder = new URIBuilder(uri);
			for (Map.Entry<String, String> entry : queryParamMap.entrySet()) {
				// Entries with a blank key or value are skipped. For example, /items with
				// {"page":"1","sort":""} gives /items?page=1.
				if (StringUtils.isNotBlank(entry.getKey()) && StringUtils.isNotBlank(entry.getValue())) {
					uriBuilder.addParameter(entry.getKey(), entry.getValue());
				}
			}
		} catch (Exception ex) {
			LOGGER.E().errorLog(Logger.T, "Error occurred while adding query params to URI", ex);
			throw new RedHatPAMAdapterException("Error occurred while adding query params to URI", ex);
		}
		return uriBuilder.toString();
	}

	public static List<NameValuePair> prepareNameValuePairsListFromJson(String payload)
			throws RedHatPAMAdapterException {
		// A blank payload returns this empty list, never null.
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		try {
			if (StringUtils.isNotBlank(payload)) {
				JsonObject jsonPayload = JsonParser.parseString(payload).getAsJsonObject();
				for (Map.Entry<String, JsonElement> entry : jsonPayload.entrySet()) {
					// Keeps only primitive values whose string form is not blank. Numbers become
					// strings, while arrays, objects and JSON null are dropped. For example,
					// {"id":7,"tags":[1],"x":""} gives id=7 alone.
					if (StringUtils.isNotBlank(entry.getKey()) && entry.getValue().isJsonPrimitive()
							&& StringUtils.isNotBlank(entry.getValue().getAsString())) {
						nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue().getAsString()));
					}
				}
			}
			return nameValuePairs;
		} catch (Exception ex) {
			LOGGER.E().errorLog(Logger.T, "Error occurred while preparing name-value pairs from json object.", ex);
			throw new RedHatPAMAdapterException("Error occurred while preparing name-value pairs from json object.", ex);
		}
	}
}
