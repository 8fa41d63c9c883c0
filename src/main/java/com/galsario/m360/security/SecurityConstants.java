/*
 * Final class with no members; it cannot be subclassed and offers nothing to call.
 */
package com.galsario.m360.security;

public final class SecurityConstants {
}
