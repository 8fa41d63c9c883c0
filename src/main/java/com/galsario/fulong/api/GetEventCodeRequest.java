package com.galsario.fulong.api;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.executor.HttpRequest.HttpMethod;

public class GetEventCodeRequest extends ApiRequest {

    /**
     * Get the event code for the given event
     *
     * @param eventId the event id
     */
    public GetEventCodeRequest(FulongContext ctx, int eventId) {
        super(ctx);
        // Authenticated POST. The event id is sent as a decimal form field next to the device id.
        setApiId(18);
        setApiName("get_code");
        setMethod(HttpMethod.POST);
        setPathSuffix("get_event_code");
        setAuthEnabled(true);
        addFormParam("event_id", Integer.toString(eventId));
        addFormParam("dev_uuid", ctx.getUuid());
        setBody("application/x-www-form-urlencoded");
    }

}
