/*
 * Checks that preparePayload wraps the namespace, the model name and the context JSON into the
 * model-namespace, model-name and dmn-context body of a DMN evaluation. It also checks that a
 * context which is not a JSON object fails with status 400.
 */
package com.wellato.adapter.redhatpam.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonParser;
import com.wellato.adapter.redhatpam.exception.RedHatPAMAdapterException;

import org.junit.jupiter.api.Test;

class RedHatPAMUtilsTest {

    @Test
    void preparePayloadBuildsTheDmnEvaluationBodyAndRefusesAContextThatIsNotAnObject() throws Exception {
        String payload = RedHatPAMUtils.preparePayload("ns", "Loan", "{\"age\":30}");
        // The JSON trees are compared rather than the text, so key order and spacing do not
        // matter.
        assertEquals(JsonParser.parseString("{\"model-namespace\":\"ns\",\"model-name\":\"Loan\",\"dmn-context\":{\"age\":30}}"),
                JsonParser.parseString(payload));

        RedHatPAMAdapterException e = assertThrows(RedHatPAMAdapterException.class,
                () -> RedHatPAMUtils.preparePayload("ns", "Loan", "[1]"));
        assertEquals(400, e.getHttpStatusCode());
    }
}
