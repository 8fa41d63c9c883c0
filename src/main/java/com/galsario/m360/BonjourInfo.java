package com.galsario.m360;

import android.text.TextUtils;

import com.galsario.m360.service.AirplayBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsed from JSON holding "bj_raop" and "bj_airplay" arrays of small objects, plus "device_id"
 * and "name".
 */
public class BonjourInfo {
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
     * Ports are copied only when present. Auth is set only when the pw flag equals the Integer 1.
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
     * Returns null for null or empty input. Invalid JSON returns an object with every field still
     * null. A missing "bj_raop" or "bj_airplay" array throws JSONException, which leaves the
     * remaining fields unset. A value of the wrong JSON type causes a ClassCastException, which is
     * not caught and propagates to the caller.
     */
    public static BonjourInfo parse(String strJson) {
        BonjourInfo bonjour = null;
        try {
            if (!TextUtils.isEmpty(strJson)) {
                bonjour = new BonjourInfo();
                JSONObject basis = new JSONObject(strJson);
                JSONArray bj_raop = basis.getJSONArray("bj_raop");

                if (null != bj_raop) {
                    bonjour.raop = new RaopJson();
                    // getJSONObject throws if an element is not an object, so temp is never null.
                    for (int i = 0; i < bj_raop.length(); i++) {
                        JSONObject temp = bj_raop.getJSONObject(i);
                        if (null != temp) {
                            // Only the first matching key in this chain is read from each element,
                            // so an object holding both "am" and "ch" sets only model. A later
                            // element with the same key overwrites an earlier one.
                            if (temp.has("am")) {
                                bonjour.raop.model = (String) temp.get("am");
                            } else if (temp.has("ch")) {
                                bonjour.raop.channels = (String) temp.get("ch");
                            } else if (temp.has("cn")) {
                                bonjour.raop.codecs = (String) temp.get("cn");
                            } else if (temp.has("da")) {
                                // Boolean.valueOf is true only for the string "true" in any case.
                                // Anything else gives false.
                                bonjour.raop.encrypted = Boolean.valueOf((String) temp.get("da"));
                            } else if (temp.has("et")) {
                                bonjour.raop.encryption = (String) temp.get("et");
                            } else if (temp.has("ft")) {
                                bonjour.raop.features = (String) temp.get("ft");
                            } else if (temp.has("md")) {
                                bonjour.raop.metadata = (String) temp.get("md");
                            } else if (temp.has("tp")) {
                                bonjour.raop.transport = (String) temp.get("tp");
                            } else if (temp.has("vn")) {
                                bonjour.raop.version = (String) temp.get("vn");
                            } else if (temp.has("vs")) {
                                bonjour.raop.versionString = (String) temp.get("vs");
                            } else if (temp.has("vv")) {
                                bonjour.raop.videoVersion = (String) temp.get("vv");
                            } else if (temp.has("pk")) {
                                bonjour.raop.publicKey = (String) temp.get("pk");
                            } else if (temp.has("sf")) {
                                // A number outside int range or with a fraction is not an Integer,
                                // so this cast throws.
                                bonjour.raop.sampleFrequency = (Integer) temp.get("sf");
                            } else if (temp.has("port")) {
                                bonjour.raop.port = (Integer) temp.get("port");
                            }
                        }
                    }
                }

                JSONArray bj_airplay = basis.getJSONArray("bj_airplay");
                if (null != bj_airplay) {
                    bonjour.airplay = new AirplayJson();
                    for (int i = 0; i < bj_airplay.length(); i++) {
                        JSONObject temp = bj_airplay.getJSONObject(i);
                        if (null != temp) {
                            if (temp.has("features")) {
                                bonjour.airplay.features = (String) temp.get("features");
                            } else if (temp.has("model")) {
                                bonjour.airplay.model = (String) temp.get("model");
                            } else if (temp.has("srcvers")) {
                                bonjour.airplay.srcVersion = (String) temp.get("srcvers");
                            } else if (temp.has("vv")) {
                                bonjour.airplay.videoVersion = (String) temp.get("vv");
                            } else if (temp.has("pk")) {
                                bonjour.airplay.publicKey = (String) temp.get("pk");
                            } else if (temp.has("flags")) {
                                // Flags must be a JSON integer, never a string.
                                bonjour.airplay.flags = (Integer) temp.get("flags");
                            } else if (temp.has("pw")) {
                                bonjour.airplay.passwordFlag = (Integer) temp.get("pw");
                            } else if (temp.has("port")) {
                                bonjour.airplay.port = (Integer) temp.get("port");
                            }
                        }
                    }
                }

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
        return "BonjourJson{" +
                "bj_raop=" + raop +
                ", bj_airplay=" + airplay +
                ", device_id=" + deviceId +
                ", name='" + deviceName + '\'' +
                '}';
    }

    /**
     * Filled only by parse. A field stays null when its key is absent.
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
     * Filled only by parse. The pw flag read here drives auth in toService.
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
