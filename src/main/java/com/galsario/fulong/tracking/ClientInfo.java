package com.galsario.fulong.tracking;

import android.text.TextUtils;

public class ClientInfo {
    private String version;
    private String protocol;
    private String app;
    private String appVersion;
    private String clientId;
    private String osType;
    private String osVersion;
    private String devType;

    public ClientInfo() {
        version = "3";
        protocol = "2";
        app = "1";
        appVersion = "0.0.0.0";
        clientId = "";
        osType = "2";
        osVersion = "0";
        devType = "0";
    }

    public void setDevType(String dev) {
        this.devType = dev;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public void setOsVersion(String ver) {
        this.osVersion = ver;
    }

    public void setAppVersion(String ver) {
        this.appVersion = ver;
    }

    @Override
    public String toString() {
        // Rendering fails with AssertionError until setClientId supplies a non-empty id and
        // setDevType a value other than the default "0".
        if (TextUtils.isEmpty(clientId)) {
            throw new java.lang.AssertionError("clientId (UUID) should not be null");
        }
        if ("0".equals(devType)) {
            throw new java.lang.AssertionError("clientDevType should not be 0");
        }
        return String.format("ver=%s,p=%s,a=%s,v=%s,id=%s,os=%s,osver=%s,d=%s",
                version, protocol, app, appVersion, clientId, osType, osVersion, devType);
    }
}
