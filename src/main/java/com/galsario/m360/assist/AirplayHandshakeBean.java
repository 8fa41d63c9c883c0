/*
 * Holds one handshake's connection values, a direct endpoint of scheme, ip, port, fqdn, device id
 * and name plus a relay endpoint of address, fqdn, port and key, behind plain getters and setters
 * with no checks or defaults.
 */
package com.galsario.m360.assist;

public class AirplayHandshakeBean {

    /**
     * Every field starts null or 0 and changes only through its setter; nothing validates the
     * values or relates them to each other.
     */
    private String scheme;
    private String ip;
    private int port;
    private String fqdn;
    private String deviceId;
    private String name;
    private String relayAddr;
    private String relayFqdn;
    /**
     * Like port, an int, so an unset relay port reads as 0 rather than null.
     */
    private int relayPort;
    private String relayKey;

    public String getDeviceId() {
        return deviceId;
    }

    public String getFqdn() {
        return fqdn;
    }

    public String getIp() {
        return ip;
    }

    public String getName() {
        return name;
    }

    public int getPort() {
        return port;
    }

    public String getRelayAddr() {
        return relayAddr;
    }

    public String getRelayFqdn() {
        return relayFqdn;
    }

    public String getRelayKey() {
        return relayKey;
    }

    public int getRelayPort() {
        return relayPort;
    }

    public String getScheme() {
        return scheme;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setFqdn(String fqdn) {
        this.fqdn = fqdn;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setRelayAddr(String relayAddr) {
        this.relayAddr = relayAddr;
    }

    public void setRelayFqdn(String relayFqdn) {
        this.relayFqdn = relayFqdn;
    }

    public void setRelayKey(String relayKey) {
        this.relayKey = relayKey;
    }

    public void setRelayPort(int relayPort) {
        this.relayPort = relayPort;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }


    @Override
    public String toString() {
        // Lists every field, relayKey included; string fields are wrapped in single quotes, so a
        // null one prints as 'null'.
        return "AirplayHandshakeBean{" +
                "scheme='" + scheme + '\'' +
                ", ip='" + ip + '\'' +
                ", port=" + port +
                ", fqdn='" + fqdn + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", name='" + name + '\'' +
                ", relayAddr='" + relayAddr + '\'' +
                ", relayFqdn='" + relayFqdn + '\'' +
                ", relayPort=" + relayPort +
                ", relayKey='" + relayKey + '\'' +
                '}';
    }
}
