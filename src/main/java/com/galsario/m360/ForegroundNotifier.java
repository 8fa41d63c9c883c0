/*
 * Keeps one ongoing status notification in step with a session lifecycle by switching among three
 * notifications built in the constructor: idle, active with Pause and Close actions, and paused
 * with Resume and Close actions. The overridden ServiceHolder callbacks choose which one to show,
 * using the foregrounded, connected and paused flags. When getService() returns a service, the
 * notification is shown through startForeground and removed through stopForeground; otherwise it
 * is posted or cancelled through NotificationManagerCompat. Only the constructor builds the
 * notifications, so after onReset nulls them this instance posts nothing again.
 */
package com.galsario.m360;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.galsario.m360.AppResources.DrawableIds;
import com.galsario.m360.AppResources.StringIds;

public class ForegroundNotifier extends ServiceHolder {
    private final Logger logger = LoggerFactory.getLogger("ST-M360");

    /**
     * All three notifications share this id, so showing any one of them replaces whichever was
     * shown before.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "CH1";

    private final NotificationManagerCompat notificationManager;
    /**
     * foregrounded limits the idle notification to once per start, connected marks a live session,
     * and paused marks that the paused notification is up.
     */
    private boolean foregrounded, connected, paused;

    private Notification normalNotification, activeNotification, pausedNotification;

    public ForegroundNotifier(@NonNull Context appContext) {
        super(appContext);

        notificationManager = NotificationManagerCompat.from(appContext);

        // Tapping any notification body opens MainActivity in a task, clearing any activities
        // above an existing instance.
        Intent startIntent = new Intent(appContext, MainActivity.class)
          .setAction(Intent.ACTION_VIEW)
          .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The three service intents differ only in their action. PendingIntent matching compares
        // actions, so request code 0 can be reused for all of them without one replacing another.
        Intent closeIntent = new Intent(appContext, AppService.class)
          .setAction(AppService.ACTION_CLOSE);
        Intent pauseIntent = new Intent(appContext, AppService.class)
          .setAction(AppService.ACTION_PAUSE);
        Intent resumeIntent = new Intent(appContext, AppService.class)
          .setAction(AppService.ACTION_RESUME);

        // FLAG_IMMUTABLE stops the receiver from filling in these intents; newer platform versions
        // require an explicit mutability flag.
        int flags = PendingIntent.FLAG_IMMUTABLE;

        PendingIntent startPIntent = PendingIntent.getActivity(appContext, 0, startIntent, flags);
        PendingIntent pausePIntent = PendingIntent.getService(appContext, 0, pauseIntent, flags);
        PendingIntent closePIntent = PendingIntent.getService(appContext, 0, closeIntent, flags);
        PendingIntent resumePIntent = PendingIntent.getService(appContext, 0, resumeIntent, flags);


        // Notification channels exist only from Android O; this one is created at low importance
        // and named with the notification title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelCompat chan = new NotificationChannelCompat.Builder(CHANNEL_ID,
              NotificationManagerCompat.IMPORTANCE_LOW).setName(
              appContext.getString(StringIds.notification_title)).build();
            notificationManager.createNotificationChannel(chan);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
          appContext, CHANNEL_ID)
          .setContentIntent(startPIntent)
          .setOngoing(true)
          .setContentTitle(appContext.getString(StringIds.notification_title))
          .setContentText(appContext.getString(StringIds.notification_idle_text));
        // Idle notification: idle icon, idle text and no action buttons.
        normalNotification = builder
          .setSmallIcon(DrawableIds.ic_notification_idle).build();

        NotificationCompat.Builder activeBuilder = new NotificationCompat.Builder(
          appContext, CHANNEL_ID)
          .setContentIntent(startPIntent)
          .setOngoing(true)
          .setContentTitle(appContext.getString(StringIds.notification_title))
          .setContentText(appContext.getString(StringIds.notification_active_text))
          .addAction(DrawableIds.ic_action_pause,
            appContext.getString(StringIds.action_pause), pausePIntent)
          .addAction(DrawableIds.ic_action_close,
            appContext.getString(StringIds.action_close), closePIntent);
        // Active notification: Pause and Close actions, with the active icon.
        activeNotification = activeBuilder
          .setSmallIcon(DrawableIds.ic_notification_active)
          .build();

        NotificationCompat.Builder pausedBuilder = new NotificationCompat.Builder(
          appContext, CHANNEL_ID)
          .setContentIntent(startPIntent)
          .setOngoing(true)
          .setContentTitle(appContext.getString(StringIds.notification_title))
          .setContentText(appContext.getString(StringIds.notification_active_text))
          .addAction(DrawableIds.ic_action_resume,
            appContext.getString(StringIds.action_resume), resumePIntent)
          .addAction(DrawableIds.ic_action_close,
            appContext.getString(StringIds.action_close), closePIntent);
        // Paused notification: same text and icon as the active one, with Resume in place of
        // Pause.
        pausedNotification = pausedBuilder
          .setSmallIcon(DrawableIds.ic_notification_active)
          .build();

        foregrounded = false;
        connected = false;
        paused = false;
    }

    /**
     * With a service attached, stopForeground removes whatever foreground notification it holds,
     * and id is not used. Only the fallback path cancels by id. API N and later take the flag
     * constant; earlier versions take the boolean form.
     */
    private void stopNotification(int id) {
        if (getService() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                getService().stopForeground(Service.STOP_FOREGROUND_REMOVE);
            } else {
                getService().stopForeground(true);
            }
        } else if (notificationManager != null) {
            notificationManager.cancel(id);
        }
    }

    /**
     * Same as stopNotification, except that the fallback cancels every notification the app has
     * posted, not just one id.
     */
    private void clearNotifications() {
        if (getService() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                getService().stopForeground(Service.STOP_FOREGROUND_REMOVE);
            } else {
                getService().stopForeground(true);
            }
        } else if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    /**
     * Posts note under id, either as the service's foreground notification or, with no service, as
     * a plain notification. A SecurityException on either path is logged and swallowed, so the
     * caller's flags still change even if nothing appears.
     */
    private void showNotification(int id, Notification note) {
        if (getService() != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // From API Q the foreground service type is passed explicitly, as media
                    // projection.
                    getService().startForeground(id, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
                } else {
                    getService().startForeground(id, note);
                }
            } catch (SecurityException exc) {
                logger.warn("Failed to start foreground - {}", exc.getMessage());
            }
        } else if (notificationManager != null) {
            try {
                notificationManager.notify(id, note);
            } catch (SecurityException exc) {
                logger.warn("Failed to post notification - {}", exc.getMessage());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only the first start since construction, onStop or onReset shows the idle notification;
        // later starts do nothing.
        if (!foregrounded) {
            foregrounded = true;
            if (normalNotification != null) {
                showNotification(NOTIFICATION_ID, normalNotification);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // paused is left as it was. onConnect still acts afterwards because connected is now
        // false, and it clears paused itself.
        foregrounded = connected = false;
        stopNotification(NOTIFICATION_ID);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ignored unless a session is connected and not already paused, so a pause while idle
        // keeps the idle notification.
        if (connected && !paused) {
            paused = true;
            if (pausedNotification != null) {
                showNotification(NOTIFICATION_ID, pausedNotification);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ends any pause, so the next onPause shows the paused notification again. While
        // connected, this reposts the active notification on every call.
        paused = false;
        if (connected && activeNotification != null) {
            showNotification(NOTIFICATION_ID, activeNotification);
        }
    }

    @Override
    public void onConnect() {
        super.onConnect();
        // Acts when not yet connected or when paused, so a connect during a pause also ends the
        // pause; a repeated connect while active does nothing. Example: connect shows active,
        // pause shows paused, connect again shows active.
        if (!connected || paused) {
            connected = true;
            paused = false;
            if (activeNotification != null) {
                showNotification(NOTIFICATION_ID, activeNotification);
            }
        }
    }

    @Override
    public void onDisconnect() {
        super.onDisconnect();
        // Only a connected session falls back to the idle notification; a disconnect while already
        // idle changes nothing.
        if (connected) {
            connected = paused = false;
            if (normalNotification != null) {
                showNotification(NOTIFICATION_ID, normalNotification);
            }
        }
    }

    @Override
    public void onReset() {
        super.onReset();
        // Nulling the notifications makes every later show path skip on its null check, and
        // clearNotifications then removes whatever is currently up.
        foregrounded = connected = paused = false;
        normalNotification = activeNotification = pausedNotification = null;
        clearNotifications();
    }
}
