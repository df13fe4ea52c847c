/*
 * Reads the app's manifest meta-data once, at construction, and exposes four Google Analytics
 * consent defaults from it. The init block loads ApplicationInfo with GET_META_DATA.
 * updateMetaData copies only the keys that are present into a read-only snapshot, and each
 * property looks up its own key in that snapshot. A key missing from the manifest gives null
 * rather than false, so callers can tell "not configured" apart from "denied".
 */
package io.fenmelio.appconsent.core.gcm.internal.datasource.manifest

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle

internal class GCMManifestDataSource(context: Context) : GCMManifestContract {

    /**
     * This map is replaced only in init; it stays empty when the bundle is null or the lookup
     * throws, and then every property returns null.
     */
    private var metadata: Map<String, Boolean> = emptyMap()

    init {
        val ctx = context.applicationContext
        // Any Throwable, for example NameNotFoundException, is swallowed here, which leaves
        // metadata empty.
        try {
            val app =
                ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
            val bundle = app.metaData
            if (bundle != null) {
                updateMetaData(bundle)
            }
        } catch (t: Throwable) {
            // ignored
        }
    }

    override val analyticsStorage: Boolean?
        get() = getValueOrNull(metadata, "google_analytics_default_allow_analytics_storage")

    override val advertisingStorage: Boolean?
        get() = getValueOrNull(metadata, "google_analytics_default_allow_ad_storage")

    override val advertisingUserData: Boolean?
        get() = getValueOrNull(metadata, "google_analytics_default_allow_ad_user_data")

    override val advertisingPersonalization: Boolean?
        get() = getValueOrNull(
            metadata,
            "google_analytics_default_allow_ad_personalization_signals"
        )

    /**
     * Get a value from the [map] by its [key], return null if not found instead of false
     */
    private fun getValueOrNull(map: Map<String, Boolean>, key: String): Boolean? {
        return if (map.containsKey(key)) map[key] else null
    }

    private fun updateMetaData(bundle: Bundle) {
        val map = mutableMapOf<String, Boolean>()
        // Each key is copied only when it is present, because Bundle.getBoolean returns false for
        // a missing key and would turn unset into denied.
        if (bundle.containsKey("google_analytics_default_allow_analytics_storage")) {
            map["google_analytics_default_allow_analytics_storage"] =
                bundle.getBoolean("google_analytics_default_allow_analytics_storage")
        }
        if (bundle.containsKey("google_analytics_default_allow_ad_storage")) {
            map["google_analytics_default_allow_ad_storage"] =
                bundle.getBoolean("google_analytics_default_allow_ad_storage")
        }
        if (bundle.containsKey("google_analytics_default_allow_ad_user_data")) {
            map["google_analytics_default_allow_ad_user_data"] =
                bundle.getBoolean("google_analytics_default_allow_ad_user_data")
        }
        if (bundle.containsKey("google_analytics_default_allow_ad_personalization_signals")) {
            map["google_analytics_default_allow_ad_personalization_signals"] =
                bundle.getBoolean("google_analytics_default_allow_ad_personalization_signals")
        }
        // toMap stores a read-only copy, so the mutable builder map is not kept.
        metadata = map.toMap()
    }

}
