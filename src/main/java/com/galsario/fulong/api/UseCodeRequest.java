/*
 * Builds an authenticated PUT that redeems an event code for this device, sending the code and
 * device id as form fields.
 */
package com.galsario.fulong.api;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.executor.HttpRequest.HttpMethod;

public class UseCodeRequest extends ApiRequest {

    /**
     * @param code the event code
     */
    public UseCodeRequest(FulongContext ctx, String code) {
        super(ctx);
        // The same id as UseKeyRequest; only the logged name tells the two apart.
        setApiId(19);
        setApiName("use_code");
        setMethod(HttpMethod.PUT);
        setPathSuffix("use_event_code");
        setAuthEnabled(true);
        addFormParam("code", code);
        addFormParam("dev_uuid", ctx.getUuid());
        setBody("application/x-www-form-urlencoded");
    }

}
