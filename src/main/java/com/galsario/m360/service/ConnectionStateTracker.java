/*
 * Collects the outcome of a mirror-assist session and passes it to registered listeners. The
 * binder callback from getCallback reports either a ready target device or an error message, and
 * each of these marks the state STOPPED; onStarted marks it STARTED. When no listener is
 * registered, the target or error is held and handed to the next listener in addListener, then
 * cleared, so each stored result reaches one listener. All updates and deliveries happen under the
 * listeners lock.
 */
package com.galsario.m360.service;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionStateTracker {
	private final Logger logger = LoggerFactory.getLogger("ST-M360");
	private ConnectionState state;
	private AirplayBean target;
	private String error;
	/**
	 * Also acts as the lock that guards state, target and error.
	 */
	private List<ConnectionListener> listeners = new ArrayList<ConnectionListener>();
	private IM360MirrorAssistCallback callback = new IM360MirrorAssistCallback.Stub() {

		@Override
		public void onAssistRequest(AirplayBean device) throws RemoteException {
			onTargetReady(device);
		}

		@Override
		public void onAssistMessage(String msg) throws RemoteException {
			onError(msg);
		}
	};

	public enum ConnectionState {
		STARTED,
		STOPPED
	}

	public interface ConnectionListener {
		public void onStateChanged(ConnectionState state, AirplayBean target, String error);
	}

	public ConnectionStateTracker() {
	}

	private void reset() {
		target = null;
		error = null;
	}

	private void onError(String error) {
		logger.debug("");
		synchronized (listeners) {
			state = ConnectionState.STOPPED;
			if (listeners.size() > 0) {
				for (ConnectionListener listener : listeners) {
					listener.onStateChanged(state, null, error);
				}
				// Clears target and error only after the listeners were told, so a value held from
				// an earlier listener-less event cannot be replayed later.
				reset();
			}
			else {
				logger.debug("no listeners");
				// Kept so addListener can deliver it later; a second error before that overwrites
				// it, while a target held earlier stays set.
				this.error = error;
			}
		}
	}

	private void onTargetReady(AirplayBean device) {
		logger.debug("");
		synchronized (listeners) {
			state = ConnectionState.STOPPED;
			if (listeners.size() > 0) {
				for (ConnectionListener listener : listeners) {
					listener.onStateChanged(state, device, null);
				}
				reset();
			}
			else {
				logger.debug("no listeners");
				target = device;
			}
		}
	}

	public void onStarted() {
		logger.debug("");
		synchronized (listeners) {
			state = ConnectionState.STARTED;
			if (listeners.size() > 0) {
				for (ConnectionListener listener : listeners) {
					listener.onStateChanged(state, null, null);
				}
				reset();
			}
			else {
				logger.debug("no listeners");
			}
		}
	}

	public IM360MirrorAssistCallback getCallback() {
		return callback;
	}

	public void addListener(ConnectionListener listener) {
		logger.debug("");
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
				// The state is null until the first event arrives, so an early listener can
				// receive a null state with null target and error.
				listener.onStateChanged(state, target, error);
				reset();
			}
		}
	}

	public void removeListener(ConnectionListener listener) {
		logger.debug("");
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
}
