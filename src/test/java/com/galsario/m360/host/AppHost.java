/*
 * Launches the app under Robolectric with native graphics, beside a StandInReceiver and a
 * StandInBackend on loopback. It is meant for viewing the screen the app settles on, and it
 * asserts nothing.
 */
package com.galsario.m360.host;

import android.app.Activity;
import android.view.View;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import backend.StandInBackend;
import receiver.StandInReceiver;

/**
 * The app's start under Robolectric: launches it from its launcher intent, lets it come to rest,
 * prints the texts of the screen it rests on and writes a PNG of it to target/screen.png. A
 * stand-in receiver and a stand-in backend run beside it on loopback.
 * Run with: mvn -q test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void start() throws Exception {
        // The setting that points the app's discovery at this machine, where the stand-in listens.
        System.setProperty("m360.discovery.address", InetAddress.getLoopbackAddress().getHostAddress());
        StandInReceiver receiver = new StandInReceiver("Living Room", InetAddress.getLoopbackAddress(), null, false);
        StandInBackend backend = new StandInBackend(InetAddress.getLoopbackAddress());
        // The backend stores the receiver's code, name and encrypted assist text, so a lookup of
        // that code returns this receiver's session.
        backend.register(receiver.code, receiver.name, receiver.assistText());
        // Set before the app is launched below.
        System.setProperty("m360.backend.url", backend.url());
        System.out.println("Stand-in receiver: " + receiver.name + " on port " + receiver.mirrorPort()
                + ", code " + receiver.code + "; stand-in backend: " + backend.url());
        Host host = new Host();
        Activity top = host.launch();
        // launch returns null when every activity has finished during settling.
        if (top == null) {
            System.out.println("The app closed.");
            return;
        }
        View root = top.getWindow().getDecorView();
        System.out.println("Screen: " + top.getClass().getSimpleName());
        for (String text : Host.visibleTexts(root)) {
            System.out.println("  " + text);
        }
        // Real pixels come only from the NATIVE graphics mode above. FileOutputStream throws if
        // the target folder does not exist.
        Host.writePng(root, "target/screen.png");
        System.out.println("Picture: target/screen.png");
    }
}
