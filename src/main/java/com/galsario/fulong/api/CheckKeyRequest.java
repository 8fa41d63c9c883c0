/*
 * Builds an unauthenticated GET that sends an activation code and the device id as query
 * parameters.
 */
package com.galsario.fulong.api;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.executor.HttpRequest.HttpMethod;

public class CheckKeyRequest extends ApiRequest {

    /**
     * Check activation code
     *
     * @param code the activation code
     */
    public CheckKeyRequest(FulongContext ctx, String code) {
        super(ctx);
        setApiName("check_key");
        setMethod(HttpMethod.GET);
        setPathSuffix("check_activation_code");
        setAuthEnabled(false);
        addQueryParam("code", code);
        addQueryParam("dev_uuid", ctx.getUuid());
        // Sent by the executor as the Content-Type header; a GET gets no body written.
        setBody("application/x-www-form-urlencoded");
    }
}
