/*
 * Plain data holder for one row of the AIRPLAY_SERVER table, read and written column by column by
 * AirplayServerDao. The id is a boxed Long so that null can mean "not stored yet". In that case
 * the DAO leaves the key unbound on insert and writes the generated row id back through setId.
 * Every other field is a primitive or a string mapped to a NOT NULL column.
 */
package com.galsario.m360.recent.dao.v1;

/**
 * Entity mapped to table "AIRPLAY_SERVER".
 */
public class AirplayServer {

    /**
     * Null until the entity is inserted, which is exactly what AirplayServerDao.hasKey tests.
     */
    private Long id;
    private String deviceId;
    private String name;
    private int raopPort;
    private int airplayPort;
    private String address;
    /**
     * Stored as INTEGER 1 or 0; any nonzero value reads back as true.
     */
    private boolean auth;
    private int launches;
    private long lastAppear;

    public AirplayServer() {
    }

    public AirplayServer(Long id) {
        this.id = id;
    }

    /**
     * Argument order matches the column indexes 0 to 8 that AirplayServerDao.readEntity reads.
     */
    public AirplayServer(Long id, String deviceId, String name, int raopPort, int airplayPort, String address, boolean auth, int launches, long lastAppear) {
        this.id = id;
        this.deviceId = deviceId;
        this.name = name;
        this.raopPort = raopPort;
        this.airplayPort = airplayPort;
        this.address = address;
        this.auth = auth;
        this.launches = launches;
        this.lastAppear = lastAppear;
    }

    public String getAddress() {
        return address;
    }

    public int getAirplayPort() {
        return airplayPort;
    }

    public boolean isAuth() {
        return auth;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Long getId() {
        return id;
    }

    public long getLastAppear() {
        return lastAppear;
    }

    public int getLaunches() {
        return launches;
    }

    public String getName() {
        return name;
    }

    public int getRaopPort() {
        return raopPort;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAirplayPort(int airplayPort) {
        this.airplayPort = airplayPort;
    }

    public void setAuth(boolean auth) {
        this.auth = auth;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLastAppear(long lastAppear) {
        this.lastAppear = lastAppear;
    }

    public void setLaunches(int launches) {
        this.launches = launches;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRaopPort(int raopPort) {
        this.raopPort = raopPort;
    }

}
