package com.wellato.adapter.redhatpam.request;

import com.google.gson.annotations.SerializedName;

/**
 * Form of an OpenID Connect password grant, turned into JSON with Gson and then into form fields,
 * so its JSON names are the form's. A null client secret is left out of the JSON.
 */
public class LoginEndPointRequest {

    /**
     * These names are sent as the form's field names, so renaming one breaks the token request.
     */
    @SerializedName("username")
    private final String userId;

    @SerializedName("password")
    private final String passkey;

    @SerializedName("client_id")
    private final String clientId;

    /**
     * Pass null when the client has no secret. An empty string would still send an empty
     * client_secret field.
     */
    @SerializedName("client_secret")
    private final String clientSecret;

    @SerializedName("grant_type")
    private final String grantType;

    public LoginEndPointRequest(String userId, String passkey, String clientId, String clientSecret, String grantType) {
        this.userId = userId;
        this.passkey = passkey;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.grantType = grantType;
    }
}
