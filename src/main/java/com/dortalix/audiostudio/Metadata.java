/*
 * Declares a marker annotation with no elements, using the default class-file retention.
 */
package com.dortalix.audiostudio;

public @interface Metadata {
}
