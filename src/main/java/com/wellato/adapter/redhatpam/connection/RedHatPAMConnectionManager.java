/*
 * Checks the connection settings that the host framework puts into the annotated fields and
 * setters. When both a user ID and a password are given, it proves them by sending one request to
 * the endpoint before the connection is used. The initialize hook reads the fields directly, so it
 * must run after they are set. It sends through the HTTP client inherited from
 * AbstractConnectionManager via getHttpClient.
 */
package com.wellato.adapter.redhatpam.connection;

import com.wellato.adapter.annotations.connection.ConnectionInputProperty;
import com.wellato.adapter.annotations.connection.ConnectionManager;
import com.wellato.adapter.annotations.connection.Destroy;
import com.wellato.adapter.annotations.connection.Initialize;
import com.wellato.adapter.annotations.param.Mandatory;
import com.wellato.adapter.commons.utils.events.AbstractConnectionManager;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.redhatpam.constants.RedHatPAMAdapterConstants;
import com.wellato.adapter.redhatpam.exception.RedHatPAMAdapterException;
import com.wellato.adapter.redhatpam.request.RequestBuilder;
import com.wellato.adapter.redhatpam.util.RedHatPAMHttpClientHelper;
import com.wellato.adapter.redhatpam.util.RedHatPAMUtils;
import com.wellato.mobilefabric.temenos.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;

@ConnectionManager
public class RedHatPAMConnectionManager extends AbstractConnectionManager {
    private static final Logger LOGGER = Logger.getLogger(RedHatPAMConnectionManager.class);
    private static final int ONE = 1;
    private static final int TWO = 2;
    private static final int THREE = 3;

    /**
     * Only the endpoint is marked mandatory; the ONE, TWO and THREE constants give the order in
     * which the three inputs are listed.
     */
    @ConnectionInputProperty(displayName = "Endpoint URL", uiFieldType = ConnectionInputProperty.UIFieldType.TEXTBOX, order = ONE)
    @Mandatory
    private String endPointUrl;

    @ConnectionInputProperty(displayName = "User ID", uiFieldType = ConnectionInputProperty.UIFieldType.TEXTBOX, order = TWO)
    private String username;

    @ConnectionInputProperty(displayName = "Password", uiFieldType = ConnectionInputProperty.UIFieldType.PASSWORD, order = THREE)
    private String password;

    public String getEndPointUrl() {
        return endPointUrl;
    }

    public void setEndPointUrl(String endPointUrl) {
        this.endPointUrl = endPointUrl;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Initialize
    public void initialize(Context ctx) throws RedHatPAMAdapterException {
        LOGGER.D().debugLog(Logger.T, "Validating mandatory parameters");
        // The check covers only the endpoint URL, and a blank or whitespace-only value fails;
        // missing credentials are allowed and just skip the test request below.
        if (isAnyMandatoryPropertyNull()) {
            throw new RedHatPAMAdapterException("All connection properties must be provided");
        }

        // With a user ID but no password, or the reverse, no request is sent and initialization
        // succeeds without any check.
        if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) {
            try {

                LOGGER.D().debugLog(Logger.T, "Authenticating request with provided connection parameters: endPointUrl: {}, username: {}.",
                        endPointUrl, username);
                // The header value is the BASIC constant, one space, then whatever RedHatPAMUtils
                // builds from the two credentials, e.g. "Basic " followed by that token.
                String authToken = String.format("%s %s", RedHatPAMAdapterConstants.BASIC,
                        RedHatPAMUtils.getAuthToken(username, password));

                // Surrounding spaces are trimmed from the URL for this request only; the stored
                // field keeps them.
                RequestBuilder backendRequest = new RequestBuilder(StringUtils.trim(endPointUrl))
                        .withHeader(HttpHeaders.AUTHORIZATION, authToken)
                        .withHeader(HttpHeaders.ACCEPT, RedHatPAMAdapterConstants.APPLICATION_JSON);

                // A null context is replaced so that the helper always receives one; the caller's
                // own reference is not changed.
                ctx = ctx == null ? new Context() : ctx;
                // The response body is discarded, and success means only that the helper returned
                // without throwing.
                RedHatPAMHttpClientHelper.invoke(getHttpClient(), backendRequest, ctx);
                LOGGER.D().debugLog(Logger.T, "Authentication successful using provided connection parameters");

            } catch (RedHatPAMAdapterException e) {
                // Only adapter exceptions are caught here; any other runtime exception from the
                // request leaves initialize unwrapped.
                LOGGER.E().errorLog(Logger.T, "Authentication request failed using provided connection parameters: endPointUrl: {}, username: {}.",
                        endPointUrl, username, e);
                // The rethrown exception carries HTTP 401 and the code 9110 along with the cause,
                // whatever status the endpoint actually returned.
                throw new RedHatPAMAdapterException("Authentication request failed using provided connection parameters", e,
                        HttpStatus.SC_UNAUTHORIZED, 9110);
            }
        }
    }

    private boolean isAnyMandatoryPropertyNull() {
        return StringUtils.isBlank(endPointUrl);
    }

    @Destroy
    public synchronized void destroy() {
    }
}
