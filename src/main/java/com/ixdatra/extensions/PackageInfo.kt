package com.ixdatra.extensions

import android.annotation.TargetApi
import android.content.pm.PackageInfo
import android.os.Build

/**
 * 1. Called to resolve the Version Code of a Package.
 *
 * @return `Long` The Package's Version Code.
 */
internal val PackageInfo.compatVersionCode: Long
    @TargetApi(Build.VERSION_CODES.P)
    get() {
        // Before API 28 only the int versionCode exists. longVersionCode also carries
        // versionCodeMajor in its high 32 bits.
        return if (Build.VERSION.SDK_INT >= 28) {
            longVersionCode
        } else {
            @Suppress("DEPRECATION")
            versionCode.toLong()
        }
    }
