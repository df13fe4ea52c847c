/*
 * Declares an empty final class with no fields or methods.
 */
package com.dortalix.audiostudio;

public final class EmptyHolder {
}
