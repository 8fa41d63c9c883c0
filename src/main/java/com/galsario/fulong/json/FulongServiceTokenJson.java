/*
 * Holds one service token record: numeric category and kind, a status flag, the token string, and
 * nested device and info records, where the device record holds a relay interface record. The
 * nested classes have only getters, so nothing shown here assigns their fields. The status flag
 * has two setter forms, Boolean and int, and can be read back as a Boolean or as a nullable int.
 */
package com.galsario.fulong.json;

public class FulongServiceTokenJson {
    private Integer        category;
    private FulongTokenDeviceJson device;
    private FulongTokenInfoJson   info;
    private Integer        kind;
    private Boolean        status;
    private String         token;

    public Integer getCategory() {
        return category;
    }

    public FulongTokenDeviceJson getDevice() {
        return device;
    }

    public FulongTokenInfoJson getInfo() {
        return info;
    }

    public Integer getKind() {
        return kind;
    }

    public Boolean getStatus() {
        return status;
    }

    public Integer getStatusToInt() {
        // Keeps absence distinct from false: true gives 1, false gives 0, and null gives null
        // instead of defaulting to 0.
        return status != null ? status ? 1 : 0 : null;
    }

    public String getToken() {
        return token;
    }

    public void setCategory(Integer category) {
        this.category = category;
    }

    public void setKind(Integer kind) {
        this.kind = kind;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Any value other than 0 counts as true, so 1, 2 and -1 all set true. An int argument picks
     * this overload over setStatus(Boolean).
     */
    public void setStatus(int status) {
        switch (status) {
            case 0:
                this.status = false;
                break;
            default:
                this.status = true;
        }
    }

    /**
     * A non-static inner class, so each instance needs an enclosing FulongServiceTokenJson. The
     * same holds for the other nested records.
     */
    public class FulongTokenDeviceJson {
        private String name;
        private String version;
        private String dev_uuid;
        private FulongTokenInterfaceJson relay_interface;

        public String getDevUuid() {
            return dev_uuid;
        }

        public String getName() {
            return name;
        }

        public FulongTokenInterfaceJson getRelayInterface() {
            return relay_interface;
        }

        public String getVersion() {
            return version;
        }
    }

    public class FulongTokenInfoJson {
        private String credential;
        private String desc;
        private Integer duration;
        private String host_name;
        private String name;
        private String start_time;

        public String getCredential() {
            return credential;
        }

        public String getDesc() {
            return desc;
        }

        public Integer getDuration() {
            return duration;
        }

        public String getHostName() {
            return host_name;
        }

        public String getName() {
            return name;
        }

        public String getStartTime() {
            return start_time;
        }
    }

    public class FulongTokenInterfaceJson {
        private String fqdn;
        private String ip_addr;
        /**
         * A primitive, so it reads 0 when never assigned, while every other field here reads null.
         */
        private int port;
        private String relay_key_smx;

        public String getFqdn() {
            return fqdn;
        }

        public String getIpAddr() {
            return ip_addr;
        }

        public int getPort() {
            return port;
        }

        public String getRelayKey() {
            return relay_key_smx;
        }
    }
}
