/*
 * Binds to a mirroring service in the app's own package and wraps its binder calls. Each call does
 * nothing while the service is unbound and logs a RemoteException instead of throwing it. bind
 * must run first: it starts the binding and fetches the shared connection tracker, state monitor
 * and discovery objects from the application, which the other methods use. Once the service
 * connects, pending start and stop requests are replayed, the subclass hook runs and the state
 * monitor's two callbacks are registered; on disconnect they are unregistered and the remote
 * reference is dropped.
 */
package com.galsario.m360.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.galsario.m360.M360App;
import com.galsario.m360.preference.AppPreferences;
import com.galsario.m360.service.ServiceTypes.CodecType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ServiceClient implements ServiceConnection {
	private final Logger logger = LoggerFactory.getLogger("ST-M360");
	/**
	 * setPackage in bind limits this action to a service in the calling app's own package.
	 */
	private static final String BIND_ACTION = "com.galsario.m360.service.external.BIND";
	protected M360Service remote;
	private AppPreferences preferences;
	private ServiceStateMonitor stateMonitor;
	private M360Manager discovery;
	protected ConnectionStateTracker mirrorSession;
	protected IM360MirrorAssistCallback callback;
	/**
	 * Set when start or stop is called, and cleared once the call has reached a bound service, so
	 * onServiceConnected can replay a call made too early.
	 */
	private boolean startPending = false;
	private boolean stopPending = false;

	public ServiceClient() {
	}

	public final void bind(Context appContext) {
		logger.debug("");
		preferences = new AppPreferences(appContext.getApplicationContext());
		Intent intent = new Intent(BIND_ACTION);
		intent.setPackage(appContext.getPackageName());
		// Binding completes later in onServiceConnected, so remote is still null when bind
		// returns; calls made right after only set the pending flags or do nothing.
		appContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
		// The application object must be an M360App, or these casts throw ClassCastException.
		mirrorSession = ((M360App) appContext.getApplicationContext()).getConnectionTracker();
		callback = mirrorSession.getCallback();
		stateMonitor = ((M360App) appContext.getApplicationContext()).getStateMonitor();
		discovery = ((M360App) appContext.getApplicationContext()).getDiscovery();
	}

	public final void startServer() {
		startPending = true;
		if (remote != null) {
			// The codec is pushed before resume, so the server starts in the mode chosen by the
			// compatible-mode preference.
			setCodecType(preferences.isCompatibleMode() ? CodecType.GOOGLE : CodecType.DEFAULT);
			try {
				remote.resume();
			}
			catch (RemoteException e) {
				logger.warn("Failed to start server - {}", e.getMessage());
			}
			// Cleared even when resume failed, so a failed start is not replayed on the next
			// connect.
			startPending = false;
		}
	}

	public final void stopServer() {
		stopPending = true;
		if (remote != null) {
			try {
				remote.pause();
			}
			catch (RemoteException e) {
				logger.warn("Failed to stop server - {}", e.getMessage());
			}
			stopPending = false;
		}
	}

	public final void startDiscovery() {
		logger.debug("");
		if (remote != null) {
			try {
				// Local discovery is started before its listener is attached to the service;
				// stopDiscovery undoes the two steps in reverse order.
				discovery.start();
				remote.addEventListener(discovery.getEventListener());
			}
			catch (RemoteException e) {
				logger.warn("Failed to start discovery - {}", e.getMessage());
			}
		}
	}

	public void startMirror(AirplayBean device, String smode, int handle, Intent intent) {
		logger.debug("");
		if (remote != null) {
			try {
				// The request is sent only when the monitor accepts it, which happens only while
				// the session status is STOPPED; otherwise the monitor reports code -6 and nothing
				// is sent.
				if (stateMonitor.beginRequest(device)) {
					remote.sendRequest(device, smode, handle, intent);
				}
			}
			catch (RemoteException e) {
				logger.warn("Failed to start mirror - {}", e.getMessage());
			}
		}
	}

	public void startMirrorAssist(String authcode, boolean secure) {
		logger.debug("");
		if (remote != null) {
			try {
				// Marks the tracker STARTED before the session is bound, so listeners see STARTED
				// before any target or error that arrives through callback.
				mirrorSession.onStarted();
				remote.bindSession(authcode, callback, secure);
			}
			catch (RemoteException e) {
				logger.warn("Failed to start mirror assist - {}", e.getMessage());
			}
		}
	}

	public void startMirrorHandshake(String host, int port, String deviceId, String mirrorId) {
		logger.debug("");
		if (remote != null) {
			try {
				mirrorSession.onStarted();
				remote.startSession(host, port, deviceId, mirrorId, callback);
			}
			catch (RemoteException e) {
				logger.warn("Failed to start mirror handshake - {}", e.getMessage());
			}
		}
	}

	public final void stopDiscovery() {
		logger.debug("");
		if (remote != null) {
			try {
				remote.removeEventListener(discovery.getEventListener());
				discovery.stop();
			}
			catch (RemoteException e) {
				logger.warn("Failed to stop discovery - {}", e.getMessage());
			}
		}
	}

	public void stopMirror(String authcode) {
		logger.debug("");
		if (remote != null) {
			try {
				remote.stopSession(authcode);
			}
			catch (RemoteException e) {
				logger.warn("Failed to stop mirror - {}", e.getMessage());
			}
		}
	}

	public final void unbind(Context appContext) {
		// The subclass hook still sees remote here; Android does not call onServiceDisconnected
		// for an explicit unbind, so remote is not cleared by this path.
		onRemoteUnbind(remote);
		if (appContext != null) {
			appContext.unbindService(this);
		}
	}

	public M360Service getRemote() {
		return remote;
	}

	/**
	 * Returns null when unbound or when the call fails.
	 */
	public final String getVersion() {
		String version = null;
		if (remote != null) {
			try {
				version = remote.getVersion();
			}
			catch (RemoteException e) {
				logger.warn("Failed to get version - {}", e.getMessage());
			}
		}
		return version;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		remote = M360Service.Stub.asInterface(service);
		// Requests made before the service was bound are replayed here
		if (startPending) {
			startServer();
		}
		// If both flags are set, start runs before stop, so the server ends up paused.
		if (stopPending) {
			stopServer();
		}
		onRemoteConnected(remote);
		// Registered after the subclass hook, so status callbacks begin only once the subclass has
		// seen the remote.
		registerServiceCallback(stateMonitor.getServerCallback());
		registerSessionCallback(stateMonitor.getSessionCallback());
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		logger.info("");
		onRemoteDisconnected(remote);
		// Unregistering needs remote, so remote is cleared only after these calls; any
		// RemoteException they raise is only logged.
		unregisterServiceCallback(stateMonitor.getServerCallback());
		unregisterSessionCallback(stateMonitor.getSessionCallback());
		discovery.clearPending();
		remote = null;
	}

	public final void registerServiceCallback(IM360Callback callback) {
		if (remote != null) {
			try {
				remote.registerStatusCallback(callback);
			}
			catch (RemoteException e) {
				logger.warn("Failed to register service callback - {}", e.getMessage());
			}
		}
	}

	public final void registerSessionCallback(IM360Callback callback) {
		if (remote != null) {
			try {
				remote.registerCallback(callback);
			}
			catch (RemoteException e) {
				logger.warn("Failed to register session callback - {}", e.getMessage());
			}
		}
	}

	public final void setApiAddress(boolean local) {
		if (remote != null) {
			try {
				// Sends command 5 with argument 0 when local is true and 1 otherwise.
				remote.sendCommand(5, local ? 0 : 1, null);
			}
			catch (RemoteException e) {
				logger.warn("Failed to set api address - {}", e.getMessage());
			}
		}
	}

	public void setAuthCode(String authcode) {
		logger.debug("");
		if (remote != null) {
			try {
				remote.setSessionKey(authcode);
			}
			catch (RemoteException e) {
				logger.warn("Failed to set auth code - {}", e.getMessage());
			}
		}
	}

	public final void setCodecType(CodecType type) {
		if (remote != null) {
			try {
				// Sends the enum ordinal, so reordering the CodecType constants changes the value
				// the service receives.
				remote.sendCommand(6, type.ordinal(), null);
			}
			catch (RemoteException e) {
				logger.warn("Failed to set codec type - {}", e.getMessage());
			}
		}
	}

	public final void setDebugMode(boolean debug) {
		if (remote != null) {
			try {
				remote.sendCommand(0, debug ? 1 : 0, null);
			}
			catch (RemoteException e) {
				logger.warn("Failed to set debug mode - {}", e.getMessage());
			}
		}
	}

	public final void unregisterServiceCallback(IM360Callback callback) {
		if (remote != null) {
			try {
				remote.unregisterStatusCallback(callback);
			}
			catch (RemoteException e) {
				logger.warn("Failed to unregister service callback - {}", e.getMessage());
			}
		}
	}

	public final void unregisterSessionCallback(IM360Callback callback) {
		if (remote != null) {
			try {
				remote.unregisterCallback(callback);
			}
			catch (RemoteException e) {
				logger.warn("Failed to unregister session callback - {}", e.getMessage());
			}
		}
	}

	/**
	 * Called after remote is set and pending requests are replayed, but before the state callbacks
	 * are registered.
	 */
	public abstract void onRemoteConnected(M360Service remote);
	/**
	 * Called while remote is still set, before the callbacks are unregistered.
	 */
	public abstract void onRemoteDisconnected(M360Service remote);
	public abstract void onRemoteUnbind(M360Service remote);
}
