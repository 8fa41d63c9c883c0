/*
 * Supplies two device identifiers: the Secure ANDROID_ID string from the system settings, and a
 * display name built from the Build manufacturer and model fields.
 */
package com.galsario.m360;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

/**
 * Identifies this device: a stable id for the licence request, and the readable name the sender
 * shows to receivers and the backend.
 */
public final class DeviceIds {
    private DeviceIds() {
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        // Read through the content resolver on every call; nothing is cached here.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static final class Device {
        private Device() {
        }

        /**
         * Manufacturer and model, the manufacturer left out when the model already starts with it.
         * Never null.
         */
        public static String getDeviceName() {
            final String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
            final String model = Build.MODEL != null ? Build.MODEL : "";
            // Both sides are lower-cased with a fixed locale. An empty manufacturer matches every
            // model, so the model alone is returned. Manufacturer "Maker" with model "maker M1"
            // gives "maker M1", while model "M1" gives "Maker M1".
            if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
                return model;
            }
            return (manufacturer + " " + model).trim();
        }
    }
}
