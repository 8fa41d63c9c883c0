/*
 * Builds an authenticated PUT to the service path that rewrites a token's kind, status, name,
 * description, start time and duration as form fields.
 */
package com.galsario.fulong.api;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.executor.HttpRequest.HttpMethod;

public class UpdateTokenRequest extends ApiRequest {

    /**
     * Update the token information.
     *
     * @param token    the token to update
     */
    public UpdateTokenRequest(FulongContext ctx, final String token, int kind, int status, String name, String desc, int duration) {
        // The start time is taken as the moment this request is constructed.
        this(ctx, token, kind, status, name, desc, new Date(), duration);
    }

    private UpdateTokenRequest(FulongContext ctx, final String token, int kind, int status, String name, String desc, Date startTime, int duration) {
        super(ctx);
        setApiId(34);
        setApiName("update_token");
        setPathSuffix("service");
        setMethod(HttpMethod.PUT);
        setAuthEnabled(true);
        addFormParam("token", token);
        addFormParam("kind", Integer.toString(kind));
        addFormParam("status", Integer.toString(status));
        addFormParam("name", name);
        addFormParam("desc", desc);
        // Formatted in the device's default time zone with no zone marker, a four-digit year, a
        // 24-hour clock and second precision; Locale.US keeps the digits ASCII whatever the device
        // locale.
        addFormParam("start_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(startTime));
        addFormParam("duration", Integer.toString(duration));
        setBody("application/x-www-form-urlencoded");
    }
}
