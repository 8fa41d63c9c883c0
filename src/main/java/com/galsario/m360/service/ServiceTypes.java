/*
 * Holds the two enums shared by the UI and the service. Reordering constants or inserting new ones
 * changes the numbers the other side decodes.
 */
package com.galsario.m360.service;

/**
 * The states and codec choices that travel between the UI and the session service. The ordinals
 * are sent over binder, so the order of each enum is part of the contract.
 */
public final class ServiceTypes {
	private ServiceTypes() {
	}

	public enum ServiceState {
		INITIALIZED,
		STARTING,
		STARTED,
		STOPPING,
		STOPPED
	}

	public enum CodecType {
		DEFAULT,
		GOOGLE
	}
}
