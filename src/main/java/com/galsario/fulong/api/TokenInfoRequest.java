package com.galsario.fulong.api;

import java.util.Locale;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.executor.HttpRequest.HttpMethod;

public class TokenInfoRequest extends ApiRequest {

    /**
     * Retrieve the token information.
     */
    public TokenInfoRequest(FulongContext ctx, final String token) {
        super(ctx);
        setApiId(35);
        setApiName("token_info");
        try {
            // The URI made from this path quotes what a path may not hold, so the token goes in
            // as it is.
            setPathSuffix(String.format(Locale.US, "service/%s", token));
        } catch (Exception e) {
            logger.error("Exception\n", e);
        }
        setMethod(HttpMethod.GET);
        setAuthEnabled(true);
        setBody("application/x-www-form-urlencoded");
    }

    /**
     * Retrieve the token information.
     */
    public TokenInfoRequest(FulongContext ctx, final String token, Integer category) {
        this(ctx, token, category, null);
    }

    /**
     * Retrieve the token information.
     */
    public TokenInfoRequest(FulongContext ctx, final String token, Integer category, String multiSession) {
        this(ctx, token);
        // category and dev_uuid are sent together or not at all.
        if (category != null) {
            addQueryParam("category", category.toString());
            addQueryParam("dev_uuid", ctx.getUuid());
        }
        // multi_session is added only when non-null.
        if(multiSession != null){
            addQueryParam("multi_session", multiSession);
        }
    }

}
