/*
 * Builds an unauthenticated PUT that redeems an activation code for this device, sending the code
 * and device id as form fields.
 */
package com.galsario.fulong.api;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.executor.HttpRequest.HttpMethod;

public class UseKeyRequest extends ApiRequest {

    /**
     * Use the activation code.
     *
     * @param code the activation code
     */
    public UseKeyRequest(FulongContext ctx, String code) {
        super(ctx);
        setApiId(19);
        setApiName("use_key");
        setMethod(HttpMethod.PUT);
        setPathSuffix("use_activation_code");
        // Clears every credential the base constructor stored, so no Authorization header is sent.
        setAuthEnabled(false);
        addFormParam("code", code);
        addFormParam("dev_uuid", ctx.getUuid());
        setBody("application/x-www-form-urlencoded");
    }

}
