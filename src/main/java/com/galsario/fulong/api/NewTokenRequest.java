/*
 * Builds an authenticated POST to the service path that creates a token from the given numbers,
 * each sent as a decimal string form field, so a category of 2 is sent as "2".
 */
package com.galsario.fulong.api;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.executor.HttpRequest.HttpMethod;

public class NewTokenRequest extends ApiRequest {

    /**
     * Request a new service token.
     */
    public NewTokenRequest(FulongContext ctx, int category, int mode, int kind, int status, String token) {
        super(ctx);
        setApiId(33);
        setApiName("new_token");
        setMethod(HttpMethod.POST);
        setPathSuffix("service");
        setAuthEnabled(true);
        addFormParam("category", String.valueOf(category));
        addFormParam("mode", String.valueOf(mode));
        addFormParam("kind", String.valueOf(kind));
        // A null token leaves the field out entirely rather than sending an empty value.
        if (token != null)
            addFormParam("token", token);
        addFormParam("dev_uuid", ctx.getUuid());
        addFormParam("status", String.valueOf(status));
        setBody("application/x-www-form-urlencoded");
    }
}
