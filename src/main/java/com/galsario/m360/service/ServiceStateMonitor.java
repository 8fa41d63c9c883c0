/*
 * Tracks the mirroring service's status as reported through two binder callbacks and relays it to
 * StateListener objects, replaying the latest values to each newly added listener. The server
 * callback feeds onStateChanged, and the session callback feeds onStatus and onCodeChanged; each
 * notifies only when its value differs from the stored one. A code is reset to 0 once it has been
 * delivered to at least one listener, so each stored code is reported once. The session status
 * also gates mirror requests in beginRequest and drives the request and start-time bookkeeping
 * read by getRequest and getUptimeMillis.
 */
package com.galsario.m360.service;

import android.os.SystemClock;

import com.galsario.m360.service.ServiceTypes.ServiceState;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps two separate streams: currentState and stateCode come from the server callback,
 * notifiedState and code from the session callback. Listeners are called while the listeners lock
 * is held, so a listener must not add or remove listeners from inside its callback, or the
 * for-each loop throws ConcurrentModificationException.
 */
public class ServiceStateMonitor {
	private final Logger logger = LoggerFactory.getLogger("ST-M360");
	private ServiceState currentState = ServiceState.INITIALIZED;
	private int stateCode = 0;
	private ServiceState notifiedState = ServiceState.STOPPED;
	private int code = 0;
	private List<StateListener> listeners = new ArrayList<StateListener>();
	/**
	 * Set by beginRequest and cleared by clearRequest or by a STOPPED session status.
	 */
	private AirplayBean request;
	private long startTime;

	public interface StateListener {
		public void onStatus(ServiceState state);
		public void onCodeChanged(int code);
		public void onStateChanged(ServiceState state, int stateCode);
	}

	private IM360Callback sessionCallback = new IM360Callback.Stub() {
		@Override
		public void notifyStatus(int nstatus, int ncode) {
			// nstatus is used as a ServiceState ordinal; a value outside the enum's range throws
			// ArrayIndexOutOfBoundsException.
			ServiceState state = ServiceState.values()[nstatus];
			logger.debug("{}", state.toString());
			dispatchState(state, ncode);
		}
	};

	private IM360Callback serverCallback = new IM360Callback.Stub() {
		@Override
		public void notifyStatus(int nstatus, int ncode) {
			ServiceState state = ServiceState.values()[nstatus];
			logger.debug("{}", state.toString());
			notifyStateChanged(state, ncode);
		}
	};

	public ServiceStateMonitor() {
	}

	private void clearStateCode() {
		stateCode = 0;
	}

	private void clearCode() {
		code = 0;
	}

	private void notifyStateChanged(ServiceState state, int code) {
		synchronized (listeners) {
			if (updateState(state)) {
				// The code is stored only when the state changes; a new code that comes with an
				// unchanged state is dropped.
				stateCode = code;
				if (listeners.size() > 0) {
					for (StateListener listener : listeners) {
						listener.onStateChanged(state, code);
					}
					clearStateCode();
				}
				else {
					logger.debug("no listeners");
				}
			}
		}
	}

	private void dispatchState(ServiceState state, int code) {
		synchronized (listeners) {
			if (updateNotifiedState(state)) {
				if (listeners.size() > 0) {
					for (StateListener listener : listeners) {
						listener.onStatus(state);
					}
				}
				else {
					logger.debug("no listeners");
				}
				// STARTED stamps the uptime base, and STOPPED forgets the request and zeroes that
				// base; other states leave both alone.
				switch (state) {
					case STARTED:
						startTime = SystemClock.uptimeMillis();
						break;
					case STOPPED:
						clearRequest();
						break;
				}
			}
			// Checked even when the status did not change, so a new code can arrive together with
			// a repeated status.
			if (updateCode(state, code)) {
				if (listeners.size() > 0) {
					for (StateListener listener : listeners) {
						listener.onCodeChanged(code);
					}
					clearCode();
				}
				else {
					logger.debug("no listeners");
				}
			}
		}
	}

	private boolean updateState(ServiceState state) {
		boolean changed = true;
		try {
			if (currentState.equals(state)) {
				changed = false;
			}
		}
		catch (Exception e) {
		}
		if (changed) {
			currentState = state;
		}
		return changed;
	}

	private boolean updateCode(ServiceState state, int code) {
		boolean changed = false;
		logger.debug("start code: {}", code);
		// Example: with 0 stored, STARTING with 3 stores 3 and reports it; then STARTED with 0
		// against the stored 3 is ignored, because a 0 code is accepted only while STARTING;
		// states not listed never change the code.
		if (this.code != code) {
			changed = true;
			switch (state) {
				case STARTING:
					this.code = code;
					break;
				case STARTED:
				case STOPPING:
				case STOPPED:
					if (code == 0) {
						changed = false;
					}
					else {
						this.code = code;
					}
					break;
				default:
					changed = false;
					break;
			}
		}
		logger.debug("end code: {}", code);
		return changed;
	}

	private boolean updateNotifiedState(ServiceState state) {
		boolean changed = true;
		try {
			if (notifiedState.equals(state)) {
				changed = false;
			}
		}
		catch (Exception e) {
		}
		if (changed) {
			notifiedState = state;
		}
		return changed;
	}

	public IM360Callback getServerCallback() {
		return serverCallback;
	}

	public AirplayBean getRequest() {
		return request;
	}

	public long getUptimeMillis() {
		// startTime stays 0 until a STARTED status; for example, a start at uptime 10000 read at
		// 12500 gives 2500.
		if (startTime > 0) {
			return SystemClock.uptimeMillis()-startTime;
		}
		return 0;
	}

	public IM360Callback getSessionCallback() {
		return sessionCallback;
	}

	public void setStateCode(int code) {
		synchronized (listeners) {
			// Unlike updateCode, any differing code is accepted whatever the status.
			if (this.code != code) {
				this.code = code;
				if (listeners.size() > 0) {
					for (StateListener listener : listeners) {
						listener.onCodeChanged(this.code);
					}
					clearCode();
				}
				else {
					logger.debug("no listeners");
				}
			}
		}
	}

	public boolean beginRequest(AirplayBean request) {
		logger.debug("");
		boolean accepted = false;
		// Accepts only while the session status is STOPPED, and zeroes startTime so uptime counts
		// from the next STARTED.
		if (notifiedState == ServiceState.STOPPED) {
			this.request = request;
			startTime = 0;
			accepted = true;
		}
		else {
			setStateCode(-6);
		}
		return accepted;
	}

	public void clearRequest() {
		logger.debug("");
		request = null;
		startTime = 0;
	}

	public void addListener(StateListener listener) {
		logger.debug("");
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
				// A new listener gets the stored state, status and code at once; both codes are
				// cleared afterwards, so a later listener sees 0 unless a new code has arrived.
				listener.onStateChanged(currentState, stateCode);
				clearStateCode();
				listener.onStatus(notifiedState);
				listener.onCodeChanged(code);
				clearCode();
			}
		}
	}

	public void removeListener(StateListener listener) {
		logger.debug("");
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
}
