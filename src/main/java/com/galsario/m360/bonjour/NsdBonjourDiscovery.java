/*
 * Implements discovery with Android's NsdManager. While open, it runs one discovery per type,
 * AirPlay and RAOP, and queues the services they find under their lower-cased names.
 * ResolveHandler takes the oldest entry, chooses a RAOP or AirPlay resolve listener from the
 * service type, and arms a timeout. The resolve listener builds a DeviceServiceInfo or
 * AudioServiceInfo, and it notifies only if it is still the current resolve and the entry is still
 * queued. Losses are reported directly by the discovery listeners, which also drop the queued
 * entry. The instance lock guards both the queue and the current resolve listener.
 */
package com.galsario.m360.bonjour;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Backend on NsdManager. Found services wait in pendingServices, and resolveHandler resolves them
 * one at a time. The next resolve starts only after the current one succeeds, fails or times out.
 */
public class NsdBonjourDiscovery extends BonjourDiscovery {
    private final Logger logger = LoggerFactory.getLogger("ST-M360");

    private final NsdManager nsdManager;

    /**
     * Non-null once discovery for that type has been started. openInternal starts only the types
     * whose field is null, and closeInternal clears both.
     */
    private NsdManager.DiscoveryListener airplayListener;
    private NsdManager.DiscoveryListener raopListener;

    /**
     * The resolve in flight, or null when there is none. Each callback compares itself with this
     * field, so callbacks from a resolve that timed out or was superseded do nothing.
     */
    private NsdManager.ResolveListener  resolveListener;

    /**
     * These codes are used only on resolveHandler, so sharing values with MSG_OPEN and MSG_CLOSE on
     * the base handler does not clash.
     */
    private static final int   MSG_RESOLVE_NEXT    = 0x01;
    /**
     * Carries the NsdServiceInfo being resolved in obj, so the timeout knows which entry to drop.
     */
    private static final int   MSG_RESOLVE_TIMEOUT = 0x02;

    /**
     * Posting MSG_RESOLVE_NEXT is skipped while one is already queued, so the steps are not
     * doubled.
     */
    private final Handler  resolveHandler;

    /**
     * Insertion order decides which service resolves next. Putting a name that is already present
     * replaces its info but keeps its original place in line.
     */
    private final LinkedHashMap<String, NsdServiceInfo> pendingServices;

    /**
     * Keys are lower-cased, so "Kitchen" and "kitchen" share one entry and the later info wins. A
     * resolve step is posted only if none is already waiting.
     */
    private void addPendingService(NsdServiceInfo service) {
        String key = service.getServiceName().toLowerCase(Locale.US);
        synchronized (NsdBonjourDiscovery.this) {
            pendingServices.put(key, service);
            if (!resolveHandler.hasMessages(MSG_RESOLVE_NEXT)) {
                resolveHandler.sendEmptyMessage(MSG_RESOLVE_NEXT);
            }
        }
    }

    /**
     * Used when a service is lost or fails to resolve; a name that is not queued is ignored.
     */
    private void removePendingService(NsdServiceInfo service) {
        String key = service.getServiceName().toLowerCase(Locale.US);
        synchronized (NsdBonjourDiscovery.this) {
            pendingServices.remove(key);
        }
    }

    /**
     * Found AirPlay services are queued rather than resolved here, so only one resolve runs at a
     * time across both types.
     */
    private class AirplayDiscoveryListener implements NsdManager.DiscoveryListener{
        @Override
        public void onDiscoveryStarted(String serviceType) {
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
        }

        @Override
        public void onServiceFound(NsdServiceInfo service) {
            logger.trace("+");
            addPendingService(service);
        }

        @Override
        public void onServiceLost(NsdServiceInfo service) {
            logger.trace("+");

            // The id is read from the lost service's deviceid attribute, decoded as UTF-8 and
            // upper-cased; without that attribute the id passed on is null.
            String deviceId = null;
            Map<String, byte[]> attributes = service.getAttributes();
            byte[] deviceIdBuf = attributes.get("deviceid");
            if (deviceIdBuf != null) {
                deviceId = new String(deviceIdBuf, StandardCharsets.UTF_8).toUpperCase(Locale.US);
            }
            // The loss is reported before the queued entry is dropped, so it is reported even for
            // a service that was never resolved.
            notifyServiceRemoved(service.getServiceName(), service.getServiceType(), deviceId);
            removePendingService(service);
        }

        /**
         * The listener field is not cleared here, so openInternal will not start this type again
         * until closeInternal has run.
         */
        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            nsdManager.stopServiceDiscovery(this);
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            nsdManager.stopServiceDiscovery(this);
        }
    }

    private class RaopDiscoveryListener implements NsdManager.DiscoveryListener{
        @Override
        public void onDiscoveryStarted(String serviceType) {
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
        }

        @Override
        public void onServiceFound(NsdServiceInfo service) {
            logger.trace("+");
            addPendingService(service);
        }

        @Override
        public void onServiceLost(NsdServiceInfo service) {
            logger.trace("+");

            String serviceName = service.getServiceName();

            // "A1B2C3D4E5F6@Kitchen" reports the name Kitchen with the id A1:B2:C3:D4:E5:F6.
            String[] tempList = serviceName.split("@");
            if (tempList.length > 1) {
                String deviceId = formatMacAddress(tempList[0]);
                serviceName = tempList[1];

                notifyServiceRemoved(serviceName, service.getServiceType(), deviceId);
            } else {
                logger.warn("Unexpected service name {}", serviceName);
            }
            // The queued entry is dropped even when the name had no "@" and no removal was
            // reported.
            removePendingService(service);
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            nsdManager.stopServiceDiscovery(this);
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            nsdManager.stopServiceDiscovery(this);
        }
    }

    /**
     * A new instance is created for each resolve, so comparing identity with resolveListener tells
     * the current resolve apart from stale ones.
     */
    private class AirplayResolveListener implements NsdManager.ResolveListener {
        @Override
        public void onResolveFailed(NsdServiceInfo serviceInfo, int errCode) {
            logger.trace("");
            synchronized (NsdBonjourDiscovery.this) {
                // A stale callback returns here without touching the queue or scheduling anything.
                if (resolveListener != this) {
                    return;
                }
                resolveListener = null;
            }
            // With FAILURE_MAX_LIMIT the entry stays first in line, so the same service is tried
            // again after 5000 ms; any other error code drops it and moves on at once.
            long nextResolveDelay = 5 * 1000;
            switch (errCode){
                case NsdManager.FAILURE_ALREADY_ACTIVE:
                case NsdManager.FAILURE_MAX_LIMIT:
                    // keep the pending service and delay the next resolve
                    break;
                default:
                    // remove non recoverable service from pending list
                    removePendingService(serviceInfo);
                    nextResolveDelay = 0L;
                    break;
            }

            // Removing an already queued step stops it from cutting the 5000 ms wait short.
            resolveHandler.removeMessages(MSG_RESOLVE_TIMEOUT);
            resolveHandler.removeMessages(MSG_RESOLVE_NEXT);
            resolveHandler.sendEmptyMessageDelayed(MSG_RESOLVE_NEXT, nextResolveDelay);
        }

        @Override
        public void onServiceResolved(NsdServiceInfo serviceInfo) {
            logger.trace("+");
            // service has been resolved
            DeviceServiceInfo info = new DeviceServiceInfo();

            info.name = serviceInfo.getServiceName();
            info.type = serviceInfo.getServiceType();
            info.address = serviceInfo.getHost();
            info.port = serviceInfo.getPort();
            info.auth = false;
            info.deviceId = "";
            info.features = 0;

            Map<String, byte[]> attributes = serviceInfo.getAttributes();
            byte[] vb;

            // The id is decoded as UTF-8 and kept in the case it was received in.
            vb = attributes.get("deviceid");
            if(vb != null) {
                info.deviceId = new String(vb, StandardCharsets.UTF_8);
            }

            vb = attributes.get("pw");
            if(vb != null) {
                String auth = new String(vb, StandardCharsets.UTF_8);
                info.auth = "yes".equalsIgnoreCase(auth);
            }

            // "0x4A7,0x1" is reduced to "4A7" and parses as 1191. Only NumberFormatException is
            // caught, and features then stays 0.
            vb = attributes.get("features");
            if(vb != null) {
                try {
                    String propertyValue = new String(vb, StandardCharsets.UTF_8);
                    if (propertyValue.startsWith("0x")) {
                        propertyValue = propertyValue.substring(2);
                    }
                    if (propertyValue.indexOf(",") > 0) {
                        propertyValue = propertyValue.substring(0, propertyValue.indexOf(","));
                    }
                    info.features = Integer.parseInt(propertyValue, 16);
                } catch (NumberFormatException ex) {
                    logger.warn("Failed - {}", ex.getMessage());
                }
            }

            String key = serviceInfo.getServiceName().toLowerCase(Locale.US);
            // Notifies only if this is still the current resolve and the entry was still queued,
            // so a service lost during its resolve is not reported as found. The listener is
            // called while the instance lock is held.
            synchronized (NsdBonjourDiscovery.this) {
                if (resolveListener != this) {
                    return;
                }
                resolveListener = null;
                NsdServiceInfo pendingVal = pendingServices.remove(key);
                if (null != pendingVal) {
                    notifyDeviceFound(info);
                }
            }

            // Cancels this resolve's timeout, then starts the next step unless one is already
            // waiting.
            resolveHandler.removeMessages(MSG_RESOLVE_TIMEOUT);
            if (!resolveHandler.hasMessages(MSG_RESOLVE_NEXT)) {
                resolveHandler.sendEmptyMessage(MSG_RESOLVE_NEXT);
            }
        }
    };

    /**
     * Works like AirplayResolveListener, but reports an AudioServiceInfo and requires a RAOP-style
     * name.
     */
    private class RaopResolveListener implements NsdManager.ResolveListener {
        @Override
        public void onResolveFailed(NsdServiceInfo serviceInfo, int errCode) {
            logger.trace("");

            synchronized (NsdBonjourDiscovery.this) {
                if (resolveListener != this) {
                    return;
                }
                resolveListener = null;
            }
            long nextResolveDelay = 5 * 1000;
            switch (errCode){
                case NsdManager.FAILURE_ALREADY_ACTIVE:
                case NsdManager.FAILURE_MAX_LIMIT:
                    // keep the pending service and delay the next resolve
                    break;
                default:
                    // remove non recoverable service from pending list
                    removePendingService(serviceInfo);
                    nextResolveDelay = 0L;
                    break;
            }

            resolveHandler.removeMessages(MSG_RESOLVE_TIMEOUT);
            resolveHandler.removeMessages(MSG_RESOLVE_NEXT);
            resolveHandler.sendEmptyMessageDelayed(MSG_RESOLVE_NEXT, nextResolveDelay);
        }

        @Override
        public void onServiceResolved(NsdServiceInfo serviceInfo) {
            logger.trace("+");
            // service has been resolved
            AudioServiceInfo info = new AudioServiceInfo();

            // Only the type, host, port and the name-derived fields are set. The attributes are
            // not read here, so channel, sampleRate, sampleSize and the bit masks stay 0.
            info.type = serviceInfo.getServiceType();
            info.address = serviceInfo.getHost();
            info.port = serviceInfo.getPort();
            info.auth = false;

            String[] tempList = serviceInfo.getServiceName().split("@");
            // A name without "@" still uses up the queue entry but produces no callback.
            boolean validName = tempList.length > 1;
            if (validName) {
                info.name = tempList[1];
                info.deviceId = formatMacAddress(tempList[0]);
            } else {
                logger.warn("Unexpected service name {}", serviceInfo.getServiceName());
            }

            String key = serviceInfo.getServiceName().toLowerCase(Locale.US);
            synchronized (NsdBonjourDiscovery.this) {
                if (resolveListener != this) {
                    return;
                }
                resolveListener = null;
                NsdServiceInfo pendingVal = pendingServices.remove(key);
                if (null != pendingVal && validName) {
                    notifyAudioServiceFound(info);
                }
            }

            resolveHandler.removeMessages(MSG_RESOLVE_TIMEOUT);
            if (!resolveHandler.hasMessages(MSG_RESOLVE_NEXT)) {
                resolveHandler.sendEmptyMessage(MSG_RESOLVE_NEXT);
            }
        }
    };

    /**
     * resolveHandler runs on its own thread, separate from the one startThread creates, so resolving
     * does not depend on it.
     */
    public NsdBonjourDiscovery(Context context) {
        super(context);

        logger.trace("+");
        nsdManager = (NsdManager)context.getSystemService(Context.NSD_SERVICE);

        pendingServices = new LinkedHashMap<>();

        HandlerThread handlerThread = new HandlerThread("BonjourHandler");
        handlerThread.start();

        this.resolveHandler = new ResolveHandler(handlerThread.getLooper());
    }

    /**
     * Steps through the queue on one thread, taking the same instance lock as the listeners and
     * the queue helpers.
     */
    private final class ResolveHandler extends Handler {
        ResolveHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message event) {
            switch (event.what) {
                case MSG_RESOLVE_NEXT:
                    synchronized (NsdBonjourDiscovery.this) {
                        // While a resolve is in flight this step ends; that resolve's callback or
                        // timeout posts the next one.
                        if (null != resolveListener) {
                            return;
                        }
                        if (pendingServices.isEmpty()) {
                            return;
                        }
                        try {
                            // The oldest entry is read but left queued. It leaves only on success,
                            // a non-busy failure, a loss or the timeout.
                            NsdServiceInfo nextResolve = pendingServices.values().iterator().next();
                            if (null != nextResolve) {
                                logger.debug("Resolving info:<{}>", nextResolve);
                                // The type is matched by substring, so "_raop._tcp." in any case
                                // chooses the audio listener, and any other type chooses the
                                // device listener.
                                boolean isRaop = nextResolve.getServiceType().toLowerCase(Locale.US).contains("raop");
                                resolveListener = isRaop ? new RaopResolveListener() : new AirplayResolveListener();
                                Message msg = obtainMessage(MSG_RESOLVE_TIMEOUT, nextResolve);
                                // If no callback arrives within 15000 ms, or resolveService throws,
                                // the entry is dropped and the next one is tried. A later callback
                                // of that resolve is no longer the current one and does nothing.
                                sendMessageDelayed(msg, 15 * 1000);
                                // A callback on another thread waits for the lock held here, so it
                                // finds resolveListener already set.
                                nsdManager.resolveService(nextResolve, resolveListener);
                            }
                        } catch (Exception ex) {
                            logger.warn("Failed to get resolve item", ex);
                        }
                    }
                    break;

                // The entry to drop is taken from obj rather than from the queue head. The posted
                // step is not checked for duplicates; an extra step finds a resolve in flight or
                // an empty queue and returns.
                case MSG_RESOLVE_TIMEOUT:
                    synchronized (NsdBonjourDiscovery.this) {
                        logger.debug("Resolve timeout and try next");
                        // trigger next resolve
                        resolveListener = null;

                        // Remove pending service
                        NsdServiceInfo service = (NsdServiceInfo) event.obj;
                        pendingServices.remove(service.getServiceName().toLowerCase(Locale.US));
                        sendEmptyMessage(MSG_RESOLVE_NEXT);
                    }
                    break;

                default:
                    logger.warn("Unsupported event what:{} arg1:{} arg2:{}", event.what, event.arg1, event.arg2);
                    break;
            }
        }
    }

    /**
     * Starts only the types that are not yet running, so a second open adds nothing. If AirPlay's
     * discoverServices throws, its field is already set and the RAOP start is skipped.
     */
    @Override
    public void openInternal(InetAddress hostAddress) {
        logger.trace("+");
        try {
            if (null == airplayListener) {
                // Instantiate a new DiscoveryListener
                airplayListener = new AirplayDiscoveryListener();

                // Start discovery with the listener.
                nsdManager.discoverServices("_airplay._tcp", NsdManager.PROTOCOL_DNS_SD, airplayListener);
            }
            if (null == raopListener) {
                raopListener = new RaopDiscoveryListener();

                // Start discovery with the listener.
                nsdManager.discoverServices("_raop._tcp", NsdManager.PROTOCOL_DNS_SD, raopListener);
            }
        } catch (IllegalArgumentException ex) {
            logger.error("Failed to start discovery", ex);
        }
    }

    /**
     * Each stop has its own try, so a failure stopping AirPlay still lets RAOP stop, and both
     * fields end null, so the next open starts both types again.
     */
    @Override
    public void closeInternal() {
        logger.trace("+");
        try {
            if (null != airplayListener) {
                nsdManager.stopServiceDiscovery(airplayListener);
            }
        } catch (IllegalArgumentException ex) {
            logger.error("Failed to stop discovery", ex);
        }
        airplayListener = null;
        try {
            if (null != raopListener) {
                nsdManager.stopServiceDiscovery(raopListener);
            }
        } catch (IllegalArgumentException ex) {
            logger.error("Failed to stop discovery", ex);
        }
        raopListener = null;
    }
}
