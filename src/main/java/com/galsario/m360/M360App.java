/*
 * Holds the process-wide objects for the app and sets up logging when the process starts. The
 * discovery manager, state monitor and connection tracker are each created lazily by a
 * synchronized getter and then kept for the life of the process. onCreate sets the logback root
 * level from the debug preference and, when external storage is available, adds a file appender
 * that rolls over daily. It also rewrites the stored audio source preference. getStore reaches the
 * store field through the application context, so it works from any Context of this app.
 */
package com.galsario.m360;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.multidex.MultiDex;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.galsario.m360.preference.AppPreferences;
import com.galsario.m360.service.ConnectionStateTracker;
import com.galsario.m360.service.M360Manager;
import com.galsario.m360.service.ServiceStateMonitor;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class M360App extends Application {
    private static final Logger LOG = LoggerFactory.getLogger("ST-M360");
    public enum Store {
        GOOGLE,
        AMAZON
    };
    /**
     * Defaults to GOOGLE and is set to GOOGLE again in onCreate; getStore reads it from other
     * components.
     */
    private Store store = Store.GOOGLE;

    private M360Manager discovery;
    private ServiceStateMonitor stateMonitor;
    private ConnectionStateTracker connectionTracker;

    @Nullable
    public static File logFile(Context context) {
        File logFile = null;
        File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir != null) {
            logFile = new File(externalFilesDir, "log" + File.separator + "m360tx.log");
            logFile.getParentFile().mkdirs();
        }
        return logFile;
    }

    public static Store getStore(Context context) {
        // Throws ClassCastException unless the application object is an M360App.
        return ((M360App)context.getApplicationContext()).store;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so that classes in secondary dex files
        // can be loaded by the time application code runs.
        MultiDex.install(this);
    }

    /**
     * The synchronized check-then-create gives every caller the same instance, even when the first
     * calls race on different threads.
     */
    public synchronized M360Manager getDiscovery() {
        if (discovery == null) {
            discovery = new M360Manager();
        }
        return discovery;
    }

    public synchronized ServiceStateMonitor getStateMonitor() {
        if (stateMonitor == null) {
            stateMonitor = new ServiceStateMonitor();
        }
        return stateMonitor;
    }

    public synchronized ConnectionStateTracker getConnectionTracker() {
        if (connectionTracker == null) {
            connectionTracker = new ConnectionStateTracker();
        }
        return connectionTracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        getCodeCacheDir().setReadOnly();

        Level level;
        // The cast assumes logback is the SLF4J binding; any other binding would throw
        // ClassCastException here.
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        ch.qos.logback.classic.Logger rootLogger = loggerContext.getLogger(Logger.ROOT_LOGGER_NAME);
        AppPreferences appPreferences = new AppPreferences(this);
        if (appPreferences.isDebugEnabled()) {
            level = Level.DEBUG;
        } else {
            level = Level.INFO;
        }
        // The level is set on the root logger, so every logger that inherits its level follows the
        // debug preference after a restart.
        rootLogger.setLevel(level);
        File logFile = logFile(this);
        if (logFile != null) {
            RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<>();
            rollingFileAppender.setContext(loggerContext);
            rollingFileAppender.setAppend(true);
            rollingFileAppender.setFile(logFile.getAbsolutePath());

            TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<>();
            rollingPolicy.setContext(loggerContext);
            // Because the date pattern has day granularity, the file rolls over daily: the active
            // file is archived with a yyyy-MM-dd suffix. setMaxHistory(6) keeps six archived days.
            rollingPolicy.setFileNamePattern(logFile.getAbsolutePath() + ".%d{yyyy-MM-dd}");
            rollingPolicy.setMaxHistory(6);
            // The policy must know its parent appender before start(), and it must be started
            // before the appender uses it.
            rollingPolicy.setParent(rollingFileAppender);
            rollingPolicy.start();
            rollingFileAppender.setRollingPolicy(rollingPolicy);

            // PatternLayoutEncoder for rollingFileAppender
            PatternLayoutEncoder fileEncoder = new PatternLayoutEncoder();
            fileEncoder.setContext(loggerContext);
            // Each line holds the date, level/logger name, thread, the simple class name::method
            // and the message.
            fileEncoder.setPattern("%date %level/%logger [%thread] %class{0}::%method %msg%n");
            fileEncoder.start();

            rollingFileAppender.setEncoder(fileEncoder);
            // The appender is started only after its policy and encoder are started. It is then
            // added to the root logger, so every log call also goes to the file.
            rollingFileAppender.start();
            rootLogger.addAppender(rollingFileAppender);
        }

        // hashCode identifies this application instance, which separates process restarts within
        // one log file.
        LOG.info("App {} version {}", hashCode(), BuildInfo.VERSION_NAME);

        store = Store.GOOGLE;

        // Reset the audio source to "0" below API 29, or on API 29+ when it is 1
        AppPreferences preferences = new AppPreferences(this);
        // This runs on every process start, so a stored audio source survives only on API 29+ and
        // only when it differs from AUDIO_SOURCE_MIC.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            preferences.setAudioSource("0");
        } else if (preferences.getAudioSource() == AppPreferences.AUDIO_SOURCE_MIC) {
            preferences.setAudioSource("0");
        }
    }
}
