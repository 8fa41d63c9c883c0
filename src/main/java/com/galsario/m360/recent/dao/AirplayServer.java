/*
 * A plain data holder for one remembered AirPlay receiver row, filled and read by
 * AirplayServerDao.
 */
package com.galsario.m360.recent.dao;

/**
 * Entity mapped to table "AIRPLAY_SERVER".
 */
public class AirplayServer {

    /**
     * Null until the row is inserted; the DAO then sets it to the SQLite row id.
     */
    private Long id;
    /**
     * deviceId, name and address map to NOT NULL text columns, so they must be set before insert
     * or update.
     */
    private String deviceId;
    private String name;
    private int raopPort;
    private int airplayPort;
    private String address;
    private boolean auth;
    /**
     * RecentManager.getRecent orders by this count, highest first.
     */
    private int launches;
    /**
     * Epoch milliseconds; RecentManager.deleteExpired removes rows older than 30 days by this
     * value.
     */
    private long lastAppear;
    /**
     * The only nullable column besides id.
     */
    private String mirrorId;

    public AirplayServer() {
    }

    public AirplayServer(Long id) {
        this.id = id;
    }

    /**
     * Parameters follow column order, which AirplayServerDao.readEntity relies on when building
     * entities from a cursor.
     */
    public AirplayServer(Long id, String deviceId, String name, int raopPort, int airplayPort, String address, boolean auth, int launches, long lastAppear, String mirrorId) {
        this.id = id;
        this.deviceId = deviceId;
        this.name = name;
        this.raopPort = raopPort;
        this.airplayPort = airplayPort;
        this.address = address;
        this.auth = auth;
        this.launches = launches;
        this.lastAppear = lastAppear;
        this.mirrorId = mirrorId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRaopPort() {
        return raopPort;
    }

    public void setRaopPort(int raopPort) {
        this.raopPort = raopPort;
    }

    public int getAirplayPort() {
        return airplayPort;
    }

    public void setAirplayPort(int airplayPort) {
        this.airplayPort = airplayPort;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean getAuth() {
        return auth;
    }

    public void setAuth(boolean auth) {
        this.auth = auth;
    }

    public int getLaunches() {
        return launches;
    }

    public void setLaunches(int launches) {
        this.launches = launches;
    }

    public long getLastAppear() {
        return lastAppear;
    }

    public void setLastAppear(long lastAppear) {
        this.lastAppear = lastAppear;
    }

    public String getMirrorId() {
        return mirrorId;
    }

    public void setMirrorId(String mirrorId) {
        this.mirrorId = mirrorId;
    }

}
