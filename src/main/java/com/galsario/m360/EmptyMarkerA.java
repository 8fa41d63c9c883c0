/*
 * Declares an empty final class whose only member is the implicit no-argument constructor.
 */
package com.galsario.m360;

public final class EmptyMarkerA { }
