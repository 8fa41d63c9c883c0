/*
 * Declares an empty final class with no fields or methods of its own.
 */
package com.galsario.m360;

public final class EmptyHolderA {
}
