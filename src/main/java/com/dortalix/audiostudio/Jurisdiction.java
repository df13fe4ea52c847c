/*
 * Declares three jurisdiction constants: CCPA, GDPR and a DEFAULT fallback.
 */
package com.dortalix.audiostudio;

public enum Jurisdiction {
    CCPA,
    GDPR,
    DEFAULT
}
