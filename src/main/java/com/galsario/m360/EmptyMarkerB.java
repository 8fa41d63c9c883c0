/*
 * Declares an empty final class with no fields or methods; its only member is the implicit
 * constructor.
 */
package com.galsario.m360;

public final class EmptyMarkerB { }
