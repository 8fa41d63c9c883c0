/*
 * Implements discovery with the JmDNS library. Opening creates a JmDNS instance for the given
 * address and browses the AirPlay and RAOP types, and closing detaches both listeners and closes
 * the instance. Each type has its own ServiceListener: it asks for resolution when a service is
 * added, turns the resolved TXT properties into a DeviceServiceInfo or AudioServiceInfo, and
 * reports removals. RAOP instance names carry the device id before "@" and the display name after
 * it. State moves through OPENING to OPENED and through CLOSING to CLOSED via setState, and both
 * paths return early when the state says the work is already done or under way.
 */
package com.galsario.m360.bonjour;

import android.content.Context;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Locale;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JmdnsBonjourDiscovery extends BonjourDiscovery {
    private final Logger logger = LoggerFactory.getLogger("ST-M360");

    /**
     * Set by openJmdns, and cleared by closeJmdns only when closing the instance succeeds.
     */
    private JmDNS jmdns;

    /**
     * Handles the AirPlay type. The device id comes from the deviceid TXT property, whose key is
     * matched without regard to case.
     */
    private final ServiceListener airplayListener = new ServiceListener() {
        @Override
        public void serviceRemoved(ServiceEvent event) {
            String serviceName = event.getName();
            String serviceType = event.getType();
            String deviceId = null;

            // Both this method and serviceResolved upper-case the id, so one device gives the same
            // string in its found and removed callbacks; the id stays null when the property is
            // absent.
            final ServiceInfo si = event.getInfo();
            Enumeration<String> propertyNames = si.getPropertyNames();
            while (propertyNames.hasMoreElements()) {
                String key = propertyNames.nextElement();
                String value;
                if (key.equalsIgnoreCase("deviceid")) {
                    value = si.getPropertyString(key);
                    deviceId = value.toUpperCase(Locale.US);
                }
            }
            notifyServiceRemoved(serviceName, serviceType, deviceId);
        }

        // Only triggers resolution; the filled-in details arrive later through serviceResolved.
        @Override
        public void serviceAdded(ServiceEvent event) {
            //The minimum necessary to request resolve a service
            event.getDNS().requestServiceInfo(event.getType(), event.getName(), true);
        }

        @Override
        public void serviceResolved(ServiceEvent event) {
            final ServiceInfo si = event.getInfo();

            DeviceServiceInfo info = new DeviceServiceInfo();

            info.name = si.getName();
            info.type = si.getType();
            // Takes the first address of the resolved info, which must contain at least one.
            info.address = si.getInetAddresses()[0];
            info.port = si.getPort();
            // These defaults stand when a property is missing: an empty id, no feature bits and no
            // password.
            info.deviceId = "";
            info.features = 0;
            info.auth = false;

            Enumeration<String> propertyNames = si.getPropertyNames();
            while (propertyNames.hasMoreElements()) {
                String key = propertyNames.nextElement();
                String value;
                if (key.equalsIgnoreCase("deviceid")) {
                    value = si.getPropertyString(key);

                    info.deviceId = value.toUpperCase(Locale.US);
                    continue;
                }

                // The prefix and everything from the first comma are cut, so "0x4A7,0x1" becomes
                // "4A7" and parses as 1191. A value that still fails to parse, such as one above
                // 0x7FFFFFFF, is logged and leaves features at 0.
                if (key.equalsIgnoreCase("features")) {
                    try {
                        value = si.getPropertyString(key);
                        if (value != null && value.startsWith("0x")) {
                            value = value.substring(2);
                        }

                        if (value != null && value.indexOf(",") > 0) {
                            value = value.substring(0, value.indexOf(","));
                        }
                        info.features = Integer.parseInt(value, 16);
                    } catch (Exception ex) {
                        logger.warn("Failed to parse property {}", ex.toString());
                    }
                    continue;
                }

                // Only pw=yes, in any case, sets auth; any other value leaves it false.
                if (key.equalsIgnoreCase("pw")) {
                    value = si.getPropertyString(key);
                    info.auth = "yes".equalsIgnoreCase(value);
                    continue;
                }
            }

            notifyDeviceFound(info);
        }
    };

    /**
     * Handles the RAOP type, whose instance names look like "A1B2C3D4E5F6@Kitchen": the part
     * before "@" becomes the colon-formatted device id and the part after it becomes the name.
     */
    private final ServiceListener raopListener = new ServiceListener() {
        @Override
        public void serviceRemoved(ServiceEvent event) {
            String serviceName = event.getName();
            String serviceType = event.getType();
            String deviceId;

            // A name without "@" is logged and no removal is reported. With more than one "@",
            // only the first two parts are used, so "a@b@c" reports the name b.
            String[] tempList = serviceName.split("@");
            if (tempList.length < 2) {
                logger.warn("Unexpected service name {}", serviceName);
                return;
            }
            deviceId = formatMacAddress(tempList[0]);
            serviceName = tempList[1];

            notifyServiceRemoved(serviceName, serviceType, deviceId);
        }

        @Override
        public void serviceAdded(ServiceEvent event) {
            //The minimum necessary to request resolve a service
            event.getDNS().requestServiceInfo(event.getType(), event.getName(), true);
        }

        @Override
        public void serviceResolved(ServiceEvent event) {
            final ServiceInfo si = event.getInfo();

            // Starts from 2 channels, 48000 Hz, 16-bit samples, no codec, encryption or metadata
            // bits, and TCP; the TXT properties below override these.
            AudioServiceInfo info = new AudioServiceInfo();

            info.type = si.getType();
            info.address = si.getInetAddresses()[0];
            info.port = si.getPort();

            info.auth = false;
            info.channel = 2;
            info.sampleRate = 48000;
            info.sampleSize = 16;
            info.codec = 0;
            info.encryption = 0;
            info.udp = false;

            // A name without "@" abandons the whole service before any property is read, so no
            // callback is made.
            String[] tempList = si.getName().split("@");
            if (tempList.length < 2) {
                logger.warn("Unexpected service name {}", si.getName());
                return;
            }
            info.name = tempList[1];
            info.deviceId = formatMacAddress(tempList[0]);

            Enumeration<String> propertyNames = si.getPropertyNames();
            while (propertyNames.hasMoreElements()) {
                String key = propertyNames.nextElement();
                // If the value is null or not a number, parseInt throws, a warning is logged and
                // the default stays.
                String value = si.getPropertyString(key);
                if (key.equalsIgnoreCase("ch")) {
                    try {
                        info.channel = Integer.parseInt(value);
                    } catch (Exception ex) {
                        logger.warn("Failed to parse channel {}", ex.toString());
                    }
                }
                if (key.equalsIgnoreCase("sr")) {
                    try {
                        info.sampleRate = Integer.parseInt(value);
                    } catch (Exception ex) {
                        logger.warn("Failed to parse sampleRate {}", ex.toString());
                    }
                }
                if (key.equalsIgnoreCase("ss")) {
                    try {
                        info.sampleSize = Integer.parseInt(value);
                    } catch (Exception ex) {
                        logger.warn("Failed to parse sampleSize {}", ex.toString());
                    }
                }

                // Flags depend only on whether a digit appears anywhere in the value, so "0,1,3"
                // sets CODEC_PCM, CODEC_ALAC and CODEC_AAC_ELD. An entry such as "10" sets the
                // flags for both "1" and "0". A null value throws inside the try and is logged.
                if (key.equalsIgnoreCase("cn")) {
                    try {
                        //cn=0,1,2,3
                        if (value.contains("0"))
                            info.codec |= AudioServiceInfo.CODEC_PCM;
                        if (value.contains("1"))
                            info.codec |= AudioServiceInfo.CODEC_ALAC;
                        if (value.contains("2"))
                            info.codec |= AudioServiceInfo.CODEC_AAC;
                        if (value.contains("3"))
                            info.codec |= AudioServiceInfo.CODEC_AAC_ELD;
                    } catch (Exception ex) {
                        logger.warn("Failed to parse codec {}", ex.toString());
                    }
                }
                // Digit 2 maps to no flag, so "0,2" sets only ENCRYPTION_NONE.
                if (key.equalsIgnoreCase("et")) {
                    try {
                        //et=0,1,3,4,5
                        if (value.contains("0"))
                            info.encryption |= AudioServiceInfo.ENCRYPTION_NONE;
                        if (value.contains("1"))
                            info.encryption |= AudioServiceInfo.ENCRYPTION_RSA;
                        if (value.contains("3"))
                            info.encryption |= AudioServiceInfo.ENCRYPTION_FAIRPLAY;
                        if (value.contains("4"))
                            info.encryption |= AudioServiceInfo.ENCRYPTION_MFI_SAP;
                        if (value.contains("5"))
                            info.encryption |= AudioServiceInfo.ENCRYPTION_FAIRPLAY_SAP;
                    } catch (Exception ex) {
                        logger.warn("Failed to parse encryption {}", ex.toString());
                    }
                }
                // As with cn, any occurrence of a digit counts, so "0,2" sets META_TEXT and
                // META_PROGRESS, giving 0x05.
                if (key.equalsIgnoreCase("md")) {
                    try {
                        //md=0,1,2
                        if (value.contains("0"))
                            info.meta |= AudioServiceInfo.META_TEXT;
                        if (value.contains("1"))
                            info.meta |= AudioServiceInfo.META_ARTWORK;
                        if (value.contains("2"))
                            info.meta |= AudioServiceInfo.META_PROGRESS;
                    } catch (Exception ex) {
                        logger.warn("Failed to parse meta {}", ex.toString());
                    }
                }
                // Any value other than UDP, compared without regard to case, keeps TCP; this
                // includes a null value.
                if (key.equalsIgnoreCase("tp")) {
                    try {
                        // tp= TCP or UDP
                        info.udp = "UDP".equalsIgnoreCase(value);
                    } catch (Exception ex) {
                        logger.warn("Failed to parse transport {}", ex.toString());
                    }
                }
                if (key.equalsIgnoreCase("pw")) {
                    value = si.getPropertyString(key);
                    info.auth = "yes".equalsIgnoreCase(value);
                }
            }
            notifyAudioServiceFound(info);
        }
    };

    public JmdnsBonjourDiscovery(Context context){
        super(context);
    }

    /**
     * Synchronized with openJmdns, and a second close returns here. Both listeners are detached
     * before the instance is closed. If close throws, jmdns is kept, but the state still ends at
     * CLOSED.
     */
    private synchronized void closeJmdns() {
        if (state == ConnectionState.CLOSED ||
            state == ConnectionState.CLOSING)
           return;

        logger.trace("+");
        setState(ConnectionState.CLOSING);

        JmDNS vs = jmdns;
        if (null != vs) {
            jmdns.removeServiceListener("_airplay._tcp.local.", airplayListener);
            jmdns.removeServiceListener("_raop._tcp.local.", raopListener);
            try {
                vs.close();
                jmdns = null;
            } catch (IOException e) {
                logger.warn("Close Bonjour failed", e);
            }
        }
        setState(ConnectionState.CLOSED);
    }

    /**
     * Returns early while opening or open. A null address is passed through as a null address and
     * a null name; otherwise the address's text form serves as the name. On IOException the state
     * goes back to CLOSED, so a later open can try again.
     */
    private synchronized void openJmdns(@Nullable InetAddress hostAddress) {
        if (state == ConnectionState.OPENING ||
            state == ConnectionState.OPENED)
            return;

        logger.trace("+");
        setState(ConnectionState.OPENING);

        logger.trace("hostAddress:{}", hostAddress);
        try {
            // Try to create JmDNS instance
            jmdns = JmDNS.create(hostAddress, null ==  hostAddress ? null : hostAddress.getHostAddress());

            // Listeners are added only after create succeeds; adding one starts browsing that
            // type, and services found reach the listeners above.
            jmdns.addServiceListener("_airplay._tcp.local.", airplayListener);
            jmdns.addServiceListener("_raop._tcp.local.", raopListener);

            setState(ConnectionState.OPENED);
        } catch (IOException e) {
            logger.warn("Failed to create JmDNS - {}", e.getMessage());
            setState(ConnectionState.CLOSED);
        }
    }

    /**
     * Reached on the base handler thread when it is called through open.
     */
    @Override
    public void openInternal(InetAddress hostAddress) {
        openJmdns(hostAddress);
    }

    @Override
    public void closeInternal() {
        closeJmdns();
    }
}
