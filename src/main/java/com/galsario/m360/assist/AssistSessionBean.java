/*
 * Maps a JSON session description through Gson field names such as wbssession. It then decides
 * whether the session can be reached, based on its port and the IP addresses of the listed
 * interfaces.
 */
package com.galsario.m360.assist;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AssistSessionBean {
    @SerializedName("name")         private String name;
    @SerializedName("code")         private String code;
    @SerializedName("port")         private int    port;
    @SerializedName("wbssession")   private String wbsSession;
    @SerializedName("interfaces")   private List<InterfaceInfo> interfaces;

    public String getCode() {
        return code;
    }

    public List<InterfaceInfo> getInterfaces() {
        return interfaces;
    }

    public String getName() {
        return name;
    }

    public int getPort() {
        return port;
    }

    public String getWbsSession() {
        return wbsSession;
    }

    public class InterfaceInfo {
        @SerializedName("ip")   private String ip;
        @SerializedName("mac")  private String mac;

        public boolean hasIp() {
            // Null and empty ip both count as absent, via TextUtils.isEmpty.
            return !TextUtils.isEmpty(ip);
        }

        public String getIp() {
            return ip;
        }

        public String getMac() {
            return mac;
        }
    }

    public boolean hasReachableInterface() {
        if (port <= 0) {
            return false;
        }

        if (interfaces == null || interfaces.size() <= 0) {
            return false;
        }

        boolean hasReachable = false;
        for (InterfaceInfo info : interfaces) {
            if (hasReachable || info.hasIp()) {
                hasReachable = true;
            }
            if (hasReachable) {
                break;
            }
        }

        return hasReachable;
    }
}
