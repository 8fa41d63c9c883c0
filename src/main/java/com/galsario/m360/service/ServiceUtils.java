/*
 * Holds no members; the private constructor prevents instances.
 */
package com.galsario.m360.service;

public final class ServiceUtils {
	private ServiceUtils() {}
}
