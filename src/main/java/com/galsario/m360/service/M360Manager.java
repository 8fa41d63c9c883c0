/*
 * Sits between the service's binder callbacks and the UI listeners. Events arrive on the
 * IM360EventListener stub, which merges or removes entries in the pending map under that map's
 * lock. It then notifies listeners outside the lock from a copy-on-write list, so a listener may
 * add or remove itself during a callback. start must be called before any item is accepted, and
 * stop discards every pending entry.
 */
package com.galsario.m360.service;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The UI's list of receivers that the service's discovery reports. A receiver is announced in two
 * halves, its screen (_airplay, airplayPort set) and its sound (_raop, raopPort set); the halves
 * are merged by device id, and a receiver is handed to the listeners once its screen half is
 * known. A sound half that arrives first stays pending until then.
 */
public class M360Manager {
	private final Logger logger = LoggerFactory.getLogger("ST-M360");
	private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	/**
	 * Keyed by the device id upper-cased in the US locale, so ids that differ only in case meet
	 * the same entry. It holds every receiver seen until it is updated or cleared, not only
	 * half-known ones.
	 */
	private final Map<String, AirplayBean> pending = new HashMap<String, AirplayBean>();
	private volatile boolean started;

	public enum State {
		CLOSED,
		OPENING,
		OPENED,
		CLOSING
	}

	public interface Listener {
		void onItemUpdated(AirplayBean item);
		void onItemAdded(AirplayBean item);
		void onStateChanged(State state);
	}

	private final IM360EventListener eventListener = new IM360EventListener.Stub() {
		@Override
		public void onItemAdded(AirplayBean item) {
			// Events before start or after stop are ignored. Items without a device id are ignored
			// too, since the id is the merge key.
			if (!started || item == null || item.getDeviceId() == null) {
				return;
			}
			AirplayBean merged;
			synchronized (pending) {
				// Locale.US keeps the upper-casing independent of the device language, which
				// matters for cases such as the Turkish dotless i.
				String key = item.getDeviceId().toUpperCase(Locale.US);
				merged = pending.get(key);
				if (merged == null) {
					merged = item;
					pending.put(key, merged);
				} else {
					merge(merged, item);
				}
			}
			// A receiver reaches listeners only once it has a screen port and a name; a sound-only
			// half, with airplayPort 0, waits silently. If further halves arrive, listeners get
			// the same merged object again.
			if (merged.getAirplayPort() != 0 && merged.getName() != null) {
				for (Listener listener : listeners) {
					listener.onItemAdded(merged);
				}
			}
		}

		@Override
		public void onItemUpdated(AirplayBean item) {
			if (item == null) {
				return;
			}
			AirplayBean known = null;
			synchronized (pending) {
				for (Map.Entry<String, AirplayBean> entry : pending.entrySet()) {
					AirplayBean bean = entry.getValue();
					// With a device id, the match is by key, ignoring case. Without one, the first
					// entry whose name equals the item's name is removed.
					if (item.getDeviceId() != null ? entry.getKey().equalsIgnoreCase(item.getDeviceId())
							: bean.getName() != null && bean.getName().equals(item.getName())) {
						known = pending.remove(entry.getKey());
						break;
					}
				}
			}
			logger.debug("lost {}", item);
			// Only entries that had a screen port are reported; a pending sound-only half is
			// dropped quietly.
			if (known != null && known.getAirplayPort() != 0) {
				for (Listener listener : listeners) {
					listener.onItemUpdated(known);
				}
			}
		}

		@Override
		public void onStateChanged(int state) {
			for (Listener listener : listeners) {
				// The int is an ordinal of State, so the service's numbering must match CLOSED,
				// OPENING, OPENED, CLOSING in that order.
				listener.onStateChanged(State.values()[state]);
			}
		}
	};

	public M360Manager() {
	}

	/**
	 * Copies into known what the other half adds: the ports it carries, and the screen half's name
	 * and address.
	 */
	private static void merge(AirplayBean known, AirplayBean half) {
		// Example: a sound half (raopPort 5000, no name) waits in pending. The screen half
		// (airplayPort 7000, raopPort 0) then hits this branch, which copies its port, name,
		// address and auth. The next branch skips its raopPort of 0, so the entry ends with both
		// ports.
		if (half.getAirplayPort() != 0) {
			known.setAirplayPort(half.getAirplayPort());
			known.setName(half.getName());
			known.setAddress(half.getAddress());
			known.setAuth(half.isAuth());
		}
		if (half.getRaopPort() != 0) {
			known.setRaopPort(half.getRaopPort());
		}
		// Covers a second sound half arriving for an entry that still has no name.
		if (known.getName() == null) {
			known.setName(half.getName());
			known.setAddress(half.getAddress());
		}
	}

	public IM360EventListener getEventListener() {
		return eventListener;
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
		clearPending();
	}

	public void clearPending() {
		synchronized (pending) {
			pending.clear();
		}
	}

	public void addListener(Listener listener) {
		// The contains check makes adding the same listener twice do nothing.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}
}
