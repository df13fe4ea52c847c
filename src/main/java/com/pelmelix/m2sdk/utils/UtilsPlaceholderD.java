/*
 * Declares an empty final class with no members of its own.
 */
package com.pelmelix.m2sdk.utils;

public final class UtilsPlaceholderD {}
