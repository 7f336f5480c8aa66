package com.wellato.adapter.redhatpam.request;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * Body of a DMN evaluation on the KIE server: the model to evaluate and the context to evaluate it
 * on.
 */
public class InvokeRuleRequest {

    /**
     * These hyphenated names are the ones the KIE server reads, and RedHatPAMUtilsTest pins the
     * body they give.
     */
    @SerializedName("model-namespace")
    private final String modelNameSpace;

    @SerializedName("model-name")
    private final String modelName;

    @SerializedName("dmn-context")
    private final JsonObject dmnContext;

    public InvokeRuleRequest(String modelNameSpace, String modelName, JsonObject dmnContext) {
        this.modelNameSpace = modelNameSpace;
        this.modelName = modelName;
        this.dmnContext = dmnContext;
    }
}
