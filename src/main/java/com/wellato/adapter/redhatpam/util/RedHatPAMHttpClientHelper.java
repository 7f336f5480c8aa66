/*
 * Runs one backend HTTP call described by a RequestBuilder and returns the reply as Gson JSON.
 * invoke builds the Apache request through getHttpRequest, which sets the method, the body and the
 * headers, and executes it. It then hands the response to handleResponse, which records the status
 * code in the context and returns an empty object for 204. For a status outside 2xx it throws with
 * the body in the message; otherwise it parses the body as JSON. I/O failures become
 * RedHatPAMAdapterException with status 500 and code 9110.
 */
package com.wellato.adapter.redhatpam.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.redhatpam.constants.RedHatPAMAdapterConstants;
import com.wellato.adapter.redhatpam.exception.RedHatPAMAdapterException;
import com.wellato.adapter.redhatpam.request.RequestBuilder;
import com.wellato.mobilefabric.temenos.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/*
 * Helper class for HTTP method execution
 */
public final class RedHatPAMHttpClientHelper {

	private static final Logger LOGGER = Logger.getLogger(RedHatPAMHttpClientHelper.class);

	/**
	 * Holds only static methods, so it is never instantiated.
	 */
	private RedHatPAMHttpClientHelper(){

	}

	/**
	 * The try-with-resources closes the response only after handleResponse has fully read and
	 * parsed the body. An IOException from execute or from reading is wrapped with status 500.
	 */
	public static JsonElement invoke(CloseableHttpClient httpClient, RequestBuilder backendRequest, Context context) throws RedHatPAMAdapterException {
		try (final CloseableHttpResponse response = httpClient.execute(getHttpRequest(backendRequest))) {
			return handleResponse(response, context);
		} catch (IOException ex) {
			LOGGER.E().errorLog(Logger.T, "Error occurred while invoking HTTP request.", ex);
			throw new RedHatPAMAdapterException("Error occured while invoking HTTP request.", ex, HttpStatus.SC_INTERNAL_SERVER_ERROR, 9110);
		}
	}

	/**
	 * The status is stored before the 204 and error checks, so it is recorded for every outcome,
	 * including the outcomes that throw.
	 */
	private static JsonElement handleResponse(CloseableHttpResponse response, Context context) throws RedHatPAMAdapterException, IOException {

		int httpStatusCode = response.getStatusLine().getStatusCode();
		// A null context is replaced by a local one so the put cannot fail.
		context = context == null ? new Context() : context;
		context.put("httpStatusCode", httpStatusCode);
		LOGGER.D().debugLog(Logger.T, "Setting backend response http status code: {} in context", httpStatusCode);
		// A 204 reply has no body, so an empty object is returned and no entity is read.
		if (httpStatusCode == HttpStatus.SC_NO_CONTENT) {
			LOGGER.D().debugLog(Logger.T, "Empty response body while getting response.");
			return new JsonObject();
		}

		// handleErrorResponse always throws, so the parse below runs only for statuses 200 to 299
		// other than 204.
		if (!isValidResponse(httpStatusCode)) {
			handleErrorResponse(response);
		}

		return prepareJsonFromResponse(response);
	}

	/**
	 * Accepts 200 up to 299: 201 passes, while 302 and 404 fail.
	 */
	private static boolean isValidResponse(int httpStatusCode) {
		return httpStatusCode >= HttpStatus.SC_OK && httpStatusCode < HttpStatus.SC_MULTIPLE_CHOICES;
	}

	/**
	 * Only POST, DELETE, PUT, GET and LOGIN build a request. Any failure while building, including
	 * a payload that cannot be converted to form pairs, is wrapped in RedHatPAMAdapterException.
	 */
	private static HttpRequestBase getHttpRequest(RequestBuilder apiRequestConfig) throws RedHatPAMAdapterException {
		HttpRequestBase apiRequest = null;
		try {
			OperationType operationType = apiRequestConfig.getOperationType();
			String url = apiRequestConfig.getUrl();
			// A null payload becomes an empty string. For POST and PUT that sends an empty body,
			// and for LOGIN it yields an empty form.
			String payload = apiRequestConfig.getPayload() == null ? StringUtils.EMPTY : apiRequestConfig.getPayload();
			switch (operationType) {

			case POST:
				apiRequest = new HttpPost(url);
				((HttpPost) apiRequest).setEntity(new StringEntity(payload, StandardCharsets.UTF_8));
				break;

			case DELETE:
				apiRequest = new HttpDelete(url);
				break;

			case PUT:
				apiRequest = new HttpPut(url);
				((HttpPut) apiRequest).setEntity(new StringEntity(payload, StandardCharsets.UTF_8));
				break;

			case GET:
				apiRequest = new HttpGet(url);
				break;
			// LOGIN sends the JSON payload as a URL-encoded form POST. For example,
			// {"user":"a","pin":""} becomes user=a, because pairs with a blank value are dropped.
			case LOGIN:
				List<NameValuePair> nameValuePairs = RedHatPAMUtils.prepareNameValuePairsListFromJson(payload);
				if (nameValuePairs != null) {
					apiRequest = new HttpPost(url);
					((HttpPost) apiRequest).setEntity(new UrlEncodedFormEntity(nameValuePairs, StandardCharsets.UTF_8));
				}
				break;

			default:
				break;
			}

			// Headers are set after the entity. getHeaders must not return null, since its entries
			// are iterated.
			addApiRequestHeaders(apiRequestConfig, apiRequest);
		} catch (Exception ex) {
			LOGGER.E().errorLog(Logger.T, "Error occurred while building request entity.", ex);
			throw new RedHatPAMAdapterException("Error occurred while building request entity", ex);
		}

		return apiRequest;

	}

	private static void addApiRequestHeaders(RequestBuilder apiRequestConfig, HttpRequestBase requestBase) {
		Map<String, String> headers = apiRequestConfig.getHeaders();

		for (Map.Entry<String, String> entry : headers.entrySet()) {
			requestBase.setHeader(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Only the first Content-Type header is checked. It uses a substring match, so extra
	 * parameters after the media type still match.
	 */
	private static boolean isResponseContentJson(CloseableHttpResponse response) {

		Header[] contentTypeHeaders = response.getHeaders(HttpHeaders.CONTENT_TYPE);
		return contentTypeHeaders != null && contentTypeHeaders.length > 0 && contentTypeHeaders[0].getValue()
				.contains(RedHatPAMAdapterConstants.APPLICATION_JSON);
	}

	/**
	 * Always throws, carrying the backend status code. A JSON body is parsed and serialized into
	 * the message, and any other body is read as text. If a JSON body fails to parse, the parse
	 * error from prepareJsonFromResponse is thrown instead, with the same status.
	 */
	private static void handleErrorResponse(CloseableHttpResponse response) throws RedHatPAMAdapterException, IOException {
		int httpStatusCode = response.getStatusLine().getStatusCode();
		if (isResponseContentJson(response)) {
			JsonElement responseJson = prepareJsonFromResponse(response);
			throw new RedHatPAMAdapterException("Error response received from backend with body: " + responseJson.toString(),
					httpStatusCode);
		} else {
			String responseBody = prepareTextFromResponse(response);
			throw new RedHatPAMAdapterException("Error response received from backend with body: " + responseBody, httpStatusCode);
		}
	}

	/**
	 * Reads the entity as UTF-8 and parses it whole, then closes the reader. Any failure,
	 * including a missing entity, is rethrown with the response status and code 9110.
	 */
	private static JsonElement prepareJsonFromResponse(CloseableHttpResponse response) throws RedHatPAMAdapterException {

		int httpStatusCode = response.getStatusLine().getStatusCode();
		LOGGER.D().debugLog(Logger.T, "Server responded with status code :{}", httpStatusCode);
		try (BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8))) {
			return JsonParser.parseReader(rd);
		} catch (Exception ex) {
			LOGGER.E().errorLog(Logger.T, "Error while preparing JSON from response.", ex);
			throw new RedHatPAMAdapterException("Error while preparing JSON from response.", ex, httpStatusCode, 9110);
		}
	}

	/**
	 * The text counterpart of prepareJsonFromResponse, used for error bodies that are not JSON.
	 * Read failures carry the response status and code 9110.
	 */
	private static String prepareTextFromResponse(CloseableHttpResponse response) throws RedHatPAMAdapterException {

		int httpStatusCode = response.getStatusLine().getStatusCode();
		LOGGER.D().debugLog(Logger.T, "Server responded with status code :{}", httpStatusCode);
		try {
			return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
		} catch (Exception ex) {
			LOGGER.E().errorLog(Logger.T, "Error while preparing text from response.", ex);
			throw new RedHatPAMAdapterException("Error while preparing text from response.", ex, httpStatusCode, 9110);
		}
	}

}
