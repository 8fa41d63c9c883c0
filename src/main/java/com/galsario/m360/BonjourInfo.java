/*
 * Turns a JSON description of a discovered device into a BonjourInfo, and then into an
 * AirplayBean. parse reads the "bj_raop" and "bj_airplay" arrays into the nested RaopJson and
 * AirplayJson holders, and reads the top-level "device_id" and "name" strings. toService copies
 * the device id, name, ports and password flag into a new AirplayBean. The holders expose only
 * getters, so parse is where their fields get filled, and each toString echoes the JSON key names
 * for logging.
 */
package com.galsario.m360;

import android.text.TextUtils;

import com.galsario.m360.service.AirplayBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BonjourInfo {
    /**
     * Null until parse finds the "bj_airplay" array; toService checks it before reading the port
     * and password flag.
     */
    private AirplayJson airplay;
    private RaopJson raop;
    private String deviceId;
    private String deviceName;


    public AirplayJson getAirplay() {
        return airplay;
    }

    public RaopJson getRaop() {
        return raop;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Device id and name are always copied, even when null, while the ports are copied only when
     * parse found them. Authentication is switched on only when the AirPlay "pw" value is exactly
     * 1. A null, 0 or 2 leaves setAuth uncalled, and comparing with Integer.valueOf(1).equals
     * keeps a null flag from throwing.
     */
    public AirplayBean toService() {
        AirplayBean airplayBean = new AirplayBean();
        airplayBean.setDeviceId(deviceId);
        airplayBean.setName(deviceName);
        if (null != airplay) {
            if (null != airplay.getPort()) {
                airplayBean.setAirplayPort(airplay.getPort());
            }
            if (Integer.valueOf(1).equals(airplay.getPasswordFlag())) {
                airplayBean.setAuth(true);
            }
        }
        if (null != raop && null != raop.getPort()) {
            airplayBean.setRaopPort(raop.getPort());
        }
        return airplayBean;

    }

    /**
     * Returns null for a null or empty string; otherwise it returns a BonjourInfo created before
     * any parsing. Malformed JSON, or a missing "bj_raop" or "bj_airplay" array, makes the
     * org.json getters throw JSONException, which is only printed. The caller then gets whatever
     * was filled in before the failure: input with "bj_raop" but no "bj_airplay" yields raop set
     * and airplay, deviceId and deviceName null.
     */
    public static BonjourInfo parse(String strJson) {
        BonjourInfo bonjour = null;
        try {
            if (!TextUtils.isEmpty(strJson)) {
                bonjour = new BonjourInfo();
                JSONObject basis = new JSONObject(strJson);
                JSONArray raopEntries = basis.getJSONArray("bj_raop");

                if (null != raopEntries) {
                    bonjour.raop = new RaopJson();
                    // getJSONObject throws if an element is not an object, so entry is never null.
                    for (int i = 0; i < raopEntries.length(); i++) {
                        JSONObject entry = raopEntries.getJSONObject(i);
                        if (null != entry) {
                            // Each entry is expected to hold one key, because the else-if chain
                            // reads only the first listed key present: an entry
                            // {"am":"x","port":7000} sets model and ignores port. A key repeated
                            // in a later entry overwrites the earlier value.
                            if (entry.has("am")) {
                                // These casts need a JSON string for the text keys and a whole
                                // number for "sf" and "port"; any other value type throws
                                // ClassCastException, which the JSONException handler does not
                                // catch.
                                bonjour.raop.model = (String) entry.get("am");
                            } else if (entry.has("ch")) {
                                bonjour.raop.channels = (String) entry.get("ch");
                            } else if (entry.has("cn")) {
                                bonjour.raop.codecs = (String) entry.get("cn");
                            } else if (entry.has("da")) {
                                // Boolean.valueOf yields true only for "true" in any letter case,
                                // so a string such as "1" gives false.
                                bonjour.raop.encrypted = Boolean.valueOf((String) entry.get("da"));
                            } else if (entry.has("et")) {
                                bonjour.raop.encryption = (String) entry.get("et");
                            } else if (entry.has("ft")) {
                                bonjour.raop.features = (String) entry.get("ft");
                            } else if (entry.has("md")) {
                                bonjour.raop.metadata = (String) entry.get("md");
                            } else if (entry.has("tp")) {
                                bonjour.raop.transport = (String) entry.get("tp");
                            } else if (entry.has("vn")) {
                                bonjour.raop.version = (String) entry.get("vn");
                            } else if (entry.has("vs")) {
                                bonjour.raop.versionString = (String) entry.get("vs");
                            } else if (entry.has("vv")) {
                                bonjour.raop.videoVersion = (String) entry.get("vv");
                            } else if (entry.has("pk")) {
                                bonjour.raop.publicKey = (String) entry.get("pk");
                            } else if (entry.has("sf")) {
                                bonjour.raop.sampleFrequency = (Integer) entry.get("sf");
                            } else if (entry.has("port")) {
                                bonjour.raop.port = (Integer) entry.get("port");
                            }
                        }
                    }
                }

                // Parsed the same way as the RAOP entries: one key per entry, the first listed
                // match wins, and later duplicates overwrite.
                JSONArray airplayEntries = basis.getJSONArray("bj_airplay");
                if (null != airplayEntries) {
                    bonjour.airplay = new AirplayJson();
                    for (int i = 0; i < airplayEntries.length(); i++) {
                        JSONObject entry = airplayEntries.getJSONObject(i);
                        if (null != entry) {
                            if (entry.has("features")) {
                                bonjour.airplay.features = (String) entry.get("features");
                            } else if (entry.has("model")) {
                                bonjour.airplay.model = (String) entry.get("model");
                            } else if (entry.has("srcvers")) {
                                bonjour.airplay.srcVersion = (String) entry.get("srcvers");
                            } else if (entry.has("vv")) {
                                bonjour.airplay.videoVersion = (String) entry.get("vv");
                            } else if (entry.has("pk")) {
                                bonjour.airplay.publicKey = (String) entry.get("pk");
                            } else if (entry.has("flags")) {
                                bonjour.airplay.flags = (Integer) entry.get("flags");
                            } else if (entry.has("pw")) {
                                // Stored as given; toService treats only the value 1 as password
                                // protected.
                                bonjour.airplay.passwordFlag = (Integer) entry.get("pw");
                            } else if (entry.has("port")) {
                                bonjour.airplay.port = (Integer) entry.get("port");
                            }
                        }
                    }
                }

                // Both top-level fields are optional and stay null when absent rather than
                // throwing.
                if (basis.has("device_id")) {
                    bonjour.deviceId = (String) basis.get("device_id");
                }
                if (basis.has("name")) {
                    bonjour.deviceName = (String) basis.get("name");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bonjour;
    }

    @Override
    public String toString() {
        // Labels use the JSON key names, so logged output can be matched against the input text.
        return "BonjourJson{" +
                "bj_raop=" + raop +
                ", bj_airplay=" + airplay +
                ", device_id=" + deviceId +
                ", name='" + deviceName + '\'' +
                '}';
    }

    /**
     * Values from the "bj_raop" entries, keyed in JSON by two-letter names such as "am" for model;
     * each field stays null until parse sees its key.
     */
    public static class RaopJson {
        private String model;
        private String channels;
        private String codecs;
        private Boolean encrypted;
        private String encryption;
        private String features;
        private String metadata;
        private String transport;
        private String version;
        private String versionString;
        private String videoVersion;
        private String publicKey;
        private Integer sampleFrequency;
        private Integer port;


        public String getVersionString() {
            return versionString;
        }

        public String getVideoVersion() {
            return videoVersion;
        }

        public String getModel() {
            return model;
        }

        public String getChannels() {
            return channels;
        }

        public String getCodecs() {
            return codecs;
        }

        public Boolean getEncrypted() {
            return encrypted;
        }

        public String getEncryption() {
            return encryption;
        }

        public String getFeatures() {
            return features;
        }

        public String getMetadata() {
            return metadata;
        }

        public String getPublicKey() {
            return publicKey;
        }

        public Integer getPort() {
            return port;
        }

        public Integer getSampleFrequency() {
            return sampleFrequency;
        }

        public String getTransport() {
            return transport;
        }

        public String getVersion() {
            return version;
        }

        @Override
        public String toString() {
            return "BounjourRaopJson{" +
                    "am='" + model + '\'' +
                    ", ch='" + channels + '\'' +
                    ", cn='" + codecs + '\'' +
                    ", da=" + encrypted +
                    ", et='" + encryption + '\'' +
                    ", ft='" + features + '\'' +
                    ", md='" + metadata + '\'' +
                    ", tp='" + transport + '\'' +
                    ", vn='" + version + '\'' +
                    ", vs='" + versionString + '\'' +
                    ", vv='" + videoVersion + '\'' +
                    ", pk='" + publicKey + '\'' +
                    ", sf=" + sampleFrequency +
                    ", port=" + port +
                    '}';
        }
    }

    /**
     * Values from the "bj_airplay" entries, keyed by the names the fields print under in toString;
     * each field stays null until parse sees its key.
     */
    public static class AirplayJson {
        private String features;
        private String model;
        private String srcVersion;
        private String videoVersion;
        private String publicKey;
        private Integer flags;
        private Integer passwordFlag;
        private Integer port;

        public String getFeatures() {
            return features;
        }

        public Integer getFlags() {
            return flags;
        }

        public String getModel() {
            return model;
        }

        public String getPublicKey() {
            return publicKey;
        }

        public Integer getPort() {
            return port;
        }

        public Integer getPasswordFlag() {
            return passwordFlag;
        }

        public String getSrcVersion() {
            return srcVersion;
        }

        public String getVideoVersion() {
            return videoVersion;
        }

        @Override
        public String toString() {
            return "BounjourAirplayJson{" +
                    "features='" + features + '\'' +
                    ", model='" + model + '\'' +
                    ", srcvers='" + srcVersion + '\'' +
                    ", vv='" + videoVersion + '\'' +
                    ", pk='" + publicKey + '\'' +
                    ", flags=" + flags +
                    ", pw=" + passwordFlag +
                    ", port=" + port +
                    '}';
        }
    }
}
