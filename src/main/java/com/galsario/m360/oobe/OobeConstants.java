/*
 * An empty final class in the onboarding package, with no members.
 */
package com.galsario.m360.oobe;

public final class OobeConstants {
}
