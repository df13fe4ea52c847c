package com.ixdatra.extensions

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Process
import com.ixdatra.utils.ProcessUtils

/**
 * 1. Retrieves the Context Origin.
 */
internal val Context.application: Application
    get() = applicationContext as Application

/**
 * 11. Collect Package Information from the Context available.
 *
 * @return the [PackageInfo] of the given package, null if it is not found
 */
internal fun Context.getPackageInfo(flags: Int): PackageInfo? {
    // Any error, including NameNotFoundException for an unknown package, becomes null instead of
    // propagating.
    return runCatching {
        packageManager.getCompatPackageInfo(packageName, flags)
    }.getOrNull()
}

/**
 * 1. The [PackageInfo] of this Context's package, collected without flags.
 */
internal val Context.packageInfo: PackageInfo?
    get() = getPackageInfo(0)

/**
 * 1. Called to retrieve a Context Service.
 *
 * @param name `String` The Service Name.
 *
 * @return `T?` The Service, null if it is missing or not of type `T`.
 */
internal inline fun <reified T> Context.getService(name: String): T? {
    // The as? cast returns null for both a missing service and one of another type; it never
    // throws.
    return getSystemService(name) as? T
}

/**
 * 1. Called to validate if any of the given permissions are granted.
 *
 * @param list `Array<out String>` The list of permissions to check.
 *
 * @return `Boolean` True if any of the permissions are granted, false otherwise.
 */
internal fun Context.hasAnyPermission(vararg list: String): Boolean {
    // An empty list gives false, and the checks stop at the first granted permission.
    return list.any { hasPermission(it) }
}

/**
 * 1. Called to validate a Context Permission.
 *
 * @param name `String` The permission name.
 *
 * @return `Boolean` True if the permission is granted, false otherwise.
 */
internal fun Context.hasPermission(name: String): Boolean {
    // Uses this process's own pid and uid, so the result reflects what this app holds at runtime,
    // not another caller.
    val permission = checkPermission(
        name,
        Process.myPid(),
        Process.myUid()
    ) == PackageManager.PERMISSION_GRANTED

    return permission
}

/**
 * 1. Called to validate if it is the main process.
 *
 * @return `Boolean` True if the current process is the main process, else false.
 */
internal fun Context.isMainProcess(): Boolean {
    return ProcessUtils.isMainProcess(this)
}
