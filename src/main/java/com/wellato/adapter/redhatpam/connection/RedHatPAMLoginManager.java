/*
 * Obtains and caches a token-endpoint response for a user and client, and hands out its access
 * token. login fetches the response only when nothing is cached. refresh fetches it again once the
 * cached one is stale and returns its access_token entry, and logout drops the cache so the next
 * call fetches anew. All paths share securityAttributesMap: invokeRequest writes it under the
 * write lock, while the staleness check and the token read take the read lock. A
 * ReentrantReadWriteLock lets a write-lock holder also take the read lock, but not the reverse, so
 * refresh takes its read lock only after invokeRequest returns.
 */
package com.wellato.adapter.redhatpam.connection;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.wellato.adapter.annotations.connection.ConnectionInputProperty;
import com.wellato.adapter.annotations.login.Login;
import com.wellato.adapter.annotations.login.LoginManager;
import com.wellato.adapter.annotations.login.Logout;
import com.wellato.adapter.annotations.login.Refresh;
import com.wellato.adapter.annotations.param.Mandatory;
import com.wellato.adapter.commons.utils.events.AbstractConnectionManager;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.redhatpam.constants.RedHatPAMAdapterConstants;
import com.wellato.adapter.redhatpam.exception.RedHatPAMAdapterException;
import com.wellato.adapter.redhatpam.request.LoginEndPointRequest;
import com.wellato.adapter.redhatpam.request.RequestBuilder;
import com.wellato.adapter.redhatpam.util.OperationType;
import com.wellato.adapter.redhatpam.util.RedHatPAMHttpClientHelper;
import com.wellato.mobilefabric.temenos.Logger;

import java.sql.Timestamp;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;

@LoginManager
public class RedHatPAMLoginManager extends AbstractConnectionManager {
    private static final Logger LOGGER = Logger.getLogger(RedHatPAMLoginManager.class);

    @ConnectionInputProperty(displayName = "Endpoint URL", description = "http(s)://{host}:{port}/auth/realms/{realm}/protocol/openid-connect/token",
            uiFieldType = ConnectionInputProperty.UIFieldType.TEXTBOX)
    @Mandatory
    private String loginUrl;

    @ConnectionInputProperty(displayName = "Client ID", uiFieldType = ConnectionInputProperty.UIFieldType.TEXTBOX)
    @Mandatory
    private String clientId;

    @ConnectionInputProperty(displayName = "User ID", uiFieldType = ConnectionInputProperty.UIFieldType.TEXTBOX)
    @Mandatory
    private String userId;

    @ConnectionInputProperty(displayName = "Password", uiFieldType = ConnectionInputProperty.UIFieldType.PASSWORD)
    @Mandatory
    private String passkey;
    /**
     * Holds the parsed token response plus the added last_refresh entry; null means no login has
     * happened yet or a logout has cleared it.
     */
    private Map<String, Object> securityAttributesMap;
    private final ReentrantReadWriteLock reentrantLock = new ReentrantReadWriteLock();
    private final Lock writeLock = reentrantLock.writeLock();
    private final Lock readLock = reentrantLock.readLock();

    /**
     * Gson instances are thread-safe, so this one serves both request serialization and response
     * parsing across threads.
     */
    private static final Gson GSON = new Gson();

    public String getLoginUrl() {
        return loginUrl;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPasskey() {
        return passkey;
    }

    public void setPasskey(String passkey) {
        this.passkey = passkey;
    }

    public Map<String, Object> getSecurityAttributesMap() {
        return securityAttributesMap;
    }

    public void setSecurityAttributesMap(Map<String, Object> securityAttributesMap) {
        this.securityAttributesMap = securityAttributesMap;
    }

    /**
     * @return Security attributes (security identity) of type map related to this logged-in user
     */
    @SuppressWarnings("unused")
    @Login
    public Map<String, Object> login() throws RedHatPAMAdapterException {
        // Missing settings only log a warning, and the method then returns whatever map is cached,
        // which is null unless an earlier call succeeded.
        if (isAnyMandatoryPropertyEmpty()) {
            LOGGER.W().warnLog(Logger.T, "All mandatory login parameters have not been provided");
        } else {
            Context ctx = new Context();
            // A cached map is returned as it is, even when stale; only refresh checks expiry.
            securityAttributesMap = (securityAttributesMap == null) ? invokeRequest(ctx)
                    : securityAttributesMap;
        }
        return securityAttributesMap;
    }

    @SuppressWarnings("unused")
    @Logout
    public void logout() {
        LOGGER.I().infoLog(Logger.T, "Destroying security attributes.");
        // No lock is taken here; the next login or refresh finds null and fetches a new response.
        securityAttributesMap = null;
    }

    /**
     * @param ctx The execution context; a new one is used when null.
     * @return The access token, or null when no security attributes are held
     */
    @SuppressWarnings("unused")
    @Refresh
    public String refresh(Context ctx) throws RedHatPAMAdapterException {
        boolean readLocked = false;
        try {
            ctx = ctx == null ? new Context() : ctx;
            LOGGER.D().debugLog(Logger.T, "Refreshing access token.");
            // This unlocked check lets refresh skip the write lock while the token is fresh.
            // invokeRequest repeats it under the lock, so threads queued behind one fetch do not
            // fetch again.
            if (isAccessTokenInValid()) {
                invokeRequest(ctx);
            }
            // Taken only after invokeRequest has released the write lock, because asking for the
            // write lock while holding this read lock would block forever.
            readLock.lock();
            readLocked = true;
            // String.valueOf turns a missing access_token entry into the text "null" rather than a
            // null value.
            // The field is read once, as in isAccessTokenInValid, so a logout in between cannot
            // turn the check into a null pointer failure.
            Map<String, Object> attributes = securityAttributesMap;
            // null comes back when settings are missing and nothing was cached before, since
            // invokeRequest then sends no request.
            return attributes == null ? null :
                    String.valueOf(attributes.get(RedHatPAMAdapterConstants.ACCESS_TOKEN));
        } catch (Exception e) {
            // Every failure, including an adapter exception from the validity check or the fetch,
            // is wrapped once more without a status or code.
            LOGGER.E().errorLog(Logger.T, "Error occurred while refreshing access token.", e);
            throw new RedHatPAMAdapterException("Error occurred while refreshing access token.", e);
        } finally {
            if (readLocked) {
                readLock.unlock();
            }
        }
    }

    private Map<String, Object> invokeRequest(Context context) throws RedHatPAMAdapterException {
        try {
            writeLock.lock();
            LOGGER.D().debugLog(Logger.T, "Acquired the lock for invoking login call to auth endpoint");
            // Skips the request when settings are missing or another thread has already stored a
            // fresh response; the validity check takes the read lock here, which the write-lock
            // holder is allowed to do.
            if (!isAnyMandatoryPropertyEmpty() && isAccessTokenInValid()) {
                // The null and the PASSWORD constant go in as the fourth and fifth constructor
                // arguments of the login body, which is then serialized to JSON.
                LoginEndPointRequest loginRequest = new LoginEndPointRequest(userId,
                        passkey, clientId, null, RedHatPAMAdapterConstants.PASSWORD);
                RequestBuilder backendRequest = new RequestBuilder(loginUrl, GSON.toJson(loginRequest),
                        OperationType.LOGIN);
                // The time is taken before the call, so the call's own duration counts against the
                // token's validity instead of extending it.
                long timestampAtTimeOfRefresh = System.currentTimeMillis();
                LOGGER.D().debugLog(Logger.T, "Invoking login call to auth endpoint with parameters: {}",
                        backendRequest.toString());
                JsonObject backendResponse = RedHatPAMHttpClientHelper.invoke(getHttpClient(), backendRequest, context).getAsJsonObject();
                // Stored as a string, which is why the validity check parses it back with
                // Long.parseLong.
                backendResponse.addProperty(RedHatPAMAdapterConstants.LAST_REFRESH, String.valueOf(timestampAtTimeOfRefresh));
                // Gson turns JSON numbers in an Object-typed map into Double values, which the
                // validity check relies on when it casts expires_in.
                securityAttributesMap = GSON.fromJson(backendResponse, new TypeToken<Map<String, Object>>() {
                }.getType());
            }
            return securityAttributesMap;
        } catch (RedHatPAMAdapterException e) {
            // Errors from the validity check also land here and are reported as an authentication
            // failure with HTTP 401 and code 9110.
            LOGGER.E().errorLog(Logger.T, "Authentication request failed using provided login parameters: endPointUrl: {}, username: {}.",
                    loginUrl, userId, e);
            throw new RedHatPAMAdapterException("Authentication request failed using provided login parameters", e,
                    HttpStatus.SC_UNAUTHORIZED, 9110);
        } finally {
            // Released in finally so that a failed request never leaves later login or refresh
            // calls blocked.
            writeLock.unlock();
        }
    }

    private boolean isAccessTokenInValid() throws RedHatPAMAdapterException {
        boolean readLocked = false;
        try {
            LOGGER.D().debugLog(Logger.T, "Validating access token.");
            // One read of the field, so a logout on another thread cannot null the map between
            // the check and the reads below.
            Map<String, Object> attributes = securityAttributesMap;
            if (attributes == null) {
                return true;
            }
            readLock.lock();
            readLocked = true;
            // A missing last_refresh or expires_in makes parsing or unboxing fail, and that is
            // rethrown as an adapter exception; the read lock is released in finally.
            Timestamp lastRefresh = new Timestamp(Long.parseLong(String.valueOf(attributes.get(RedHatPAMAdapterConstants.LAST_REFRESH))));
            Double accessTokenValidityInSeconds = (Double) attributes.get(RedHatPAMAdapterConstants.EXPIRES_IN);
            readLock.unlock();
            readLocked = false;
            // For example, expires_in 300.0 gives 300 × 0.75 = 225 seconds, so a response fetched
            // 226 seconds ago counts as invalid and one fetched 200 seconds ago does not.
            // Fractions are dropped after the multiplication, so 301 also yields 225.
            return lastRefresh.before(new Timestamp(System.currentTimeMillis() -
                    Duration.ofSeconds((long) (accessTokenValidityInSeconds.longValue() * RedHatPAMAdapterConstants.BUFFER_MULTIPLIER)).toMillis()));
            //Considered invalid once 75% of its validity period has passed
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Error occurred while retrieving security attributes and validating access token.", e);
            throw new RedHatPAMAdapterException("Error occurred while retrieving security attributes and validating access token.", e);
        } finally {
            if (readLocked) {
                readLock.unlock();
            }
        }
    }

    private boolean isAnyMandatoryPropertyEmpty() {
        // isAnyEmpty treats null and "" as empty but accepts whitespace-only values, unlike the
        // blank check in the connection manager.
        return StringUtils.isAnyEmpty(loginUrl, clientId, userId, passkey);
    }
}
