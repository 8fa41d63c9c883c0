/*
 * Binds to a licensor service found by intent action and asks it whether a feature is licensed.
 * bind resolves the first service that answers ACTION_BIND and binds to it; success is reported
 * later from onServiceConnected, failure right away. verify needs a connected service: it builds a
 * nonce, requests a licence string for the feature, and checks it natively against
 * "feature:nonce:deviceId", so a licence verifies only for that nonce and device. unbind releases
 * the connection.
 */
package com.galsario.m360.security;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.galsario.m360.DeviceIds;

import com.galsario.m360.AppJNI;
import com.galsario.m360.licensor.ILicensorService;

import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A client used to access licensor service
 */
public class LicensorClient {
    public static final String FEATURE_BASE = "m360tx.base";
    private static final String ACTION_BIND = "com.galsario.m360.licensor.BIND";
    private final Logger logger = LoggerFactory.getLogger("ST-M360");
    /**
     * Kept from bind so that unbind can release the connection on the same context.
     */
    private Context context;
    private ServiceConnection connection;
    /**
     * Non-null only between onServiceConnected and a disconnect or unbind; both verify and unbind
     * test it.
     */
    private ILicensorService licensor;

    public void bind(Context context, final BindCallback callback) {
        this.context = context;
        this.connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder service) {
                // The success callback fires here, asynchronously and possibly well after bind has
                // returned, so callers cannot expect a result when bind returns.
                licensor = ILicensorService.Stub.asInterface(service);
                if (callback != null) {
                    callback.onBindResult(LicensorClient.this, true);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Once this runs, unbind sees null and makes no unbindService call.
                licensor = null;
            }
        };

        Intent intent = new Intent(ACTION_BIND);

        List<ResolveInfo> result;
        // Android API 33 introduced the ResolveInfoFlags overload; older releases take an int
        // flag.
        if (Build.VERSION.SDK_INT >= 33) {
            result = this.context.getPackageManager().queryIntentServices(intent, PackageManager.ResolveInfoFlags.of(0L));
        } else {
            result = this.context.getPackageManager().queryIntentServices(intent, 0);
        }
        if (result != null && !result.isEmpty()) {
            // When several packages declare the action, only the first resolved service is used;
            // the explicit component makes the bind target exactly that service.
            ServiceInfo serviceInfo = result.get(0).serviceInfo;
            intent.setComponent(new ComponentName(serviceInfo.packageName, serviceInfo.name));
            boolean bound = false;
            try {
                bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            } catch (SecurityException ex) {
                logger.warn("Failed to bind licensor\n", ex);
            }
            // A bind that did not happen is reported, so the licence is not left unchecked.
            if (!bound && callback != null) {
                callback.onBindResult(LicensorClient.this, false);
            }
        } else {
            logger.warn("Licensor service not existed");
            if (callback != null) {
                callback.onBindResult(this, false);
            }
        }
    }

    public void unbind() {
        // The check on licensor makes a second unbind, or an unbind before connecting, do nothing.
        if (this.licensor != null) {
            this.licensor = null;
            this.context.unbindService(this.connection);
        }
    }

    public void verify(final String feature, final VerifyCallback callback) {
        // Returns without calling the callback, so a caller waiting on onVerifyResult hears
        // nothing in this case or when the feature is empty.
        if (licensor == null) {
            logger.warn("Unable to verify, service not connected");
            return;
        }
        if (TextUtils.isEmpty(feature)) {
            logger.warn("Feature empty");
            return;
        }
        String nonce = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The nonce is the MD5 of the current thread's running time in milliseconds, written
            // as 32 lowercase hex characters.
            digest.update(Long.toString(SystemClock.currentThreadTimeMillis()).getBytes());
            byte[] msgDigest = digest.digest();

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < msgDigest.length; i++) {
                // Formatter treats a negative byte as unsigned, so -1 prints as ff and every byte
                // takes exactly two digits.
                sb.append(String.format(Locale.US, "%02x", msgDigest[i]));
            }
            nonce = sb.toString();
        } catch (Exception ex) {
            logger.warn("Failed - {}", ex.getMessage());
        }

        String license = null;
        try {
            // A RemoteException leaves license null, which leads to verified being false.
            license = licensor.requestLicense(feature, nonce, 1f);
        } catch (RemoteException ex) {
            logger.warn("Failed - {}", ex.getMessage());
        }

        boolean verified = false;
        if (!TextUtils.isEmpty(license)) {
            String deviceId = DeviceIds.getDeviceId(context);
            // The licence must match the colon-joined string built from this call's feature, nonce
            // and device id; AppJNI.verifySignature makes the decision.
            verified = AppJNI.verifySignature(String.format(Locale.US, "%s:%s:%s", feature, nonce, deviceId), license);
        }

        if (callback != null) {
            // Reached whenever the service is connected and the feature is non-empty, with false
            // for any failure along the way.
            callback.onVerifyResult(this, feature, verified);
        }
    }

    public interface VerifyCallback {
        void onVerifyResult(LicensorClient client, String feature, boolean valid);
    }

    public interface BindCallback {
        void onBindResult(LicensorClient client, boolean success);
    }
}
