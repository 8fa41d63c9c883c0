/*
 * Empty final class in the dialog package that declares no members.
 */
package com.galsario.m360.dialog;

public final class DialogUtils {
}
