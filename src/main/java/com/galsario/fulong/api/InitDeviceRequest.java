/*
 * Builds an unauthenticated POST registering this device with its id, name, platform string and
 * hardware address as form fields.
 */
package com.galsario.fulong.api;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.executor.HttpRequest.HttpMethod;

public class InitDeviceRequest extends ApiRequest {

    /**
     * Register the device.
     */
    public InitDeviceRequest(FulongContext ctx) {
        super(ctx);
        setApiName("init_dev");
        setMethod(HttpMethod.POST);
        setPathSuffix("device");
        setAuthEnabled(false); // called without authentication
        addFormParam("dev_uuid", ctx.getUuid());
        addFormParam("name", ctx.getDeviceName());
        // For a system version of "13" this gives "android/13".
        addFormParam("platform", String.format("android/%s", ctx.getSystemVersion()));
        addFormParam("macaddr", ctx.hwAddress);
        setBody("application/x-www-form-urlencoded");
    }
}
