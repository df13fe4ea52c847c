package com.ixdatra.partners

import android.content.Context
import android.content.pm.PackageManager
import com.ixdatra.IxdatraLog
import com.ixdatra.atomic.AtomicFlag
import com.ixdatra.config.models.PartnerConfig
import com.ixdatra.extensions.getCompatApplicationInfo
import com.ixdatra.internal.extensions.getStringValue
import kotlinx.coroutines.joinAll

/**
 * Internal registry that discovers and manages all [PartnerAdapter] instances.
 *
 * Adapters are discovered via AndroidManifest `<meta-data>` entries that reference
 * classes implementing [PartnerAdapter]:
 *
 * ```xml
 * <meta-data
 *     android:name="com.example.MyAdapter"
 *     android:value="ixdatra-adapter" />
 * ```
 *
 * Each adapter's entry must include the marker value `"ixdatra-adapter"` so the
 * SDK can distinguish adapter entries from other manifest metadata.
 */
internal object PartnerRegistry {

    /** All discovered partner adapters. */
    var adapters: List<PartnerAdapter> = emptyList()
        private set

    /** Return only adapters that have been successfully initialized with config. */
    val initializedAdapters: List<PartnerAdapter> get() = adapters.filter { it.isInitialized }

    /** Return only adapters NOT yet initialized. */
    val uninitializedAdapters: List<PartnerAdapter> get() = adapters.filter { !it.isInitialized }

    /** Return only adapters that report themselves ready. */
    val readyAdapters: List<PartnerAdapter> get() = adapters.filter { it.isReady }

    private val loadFlag = AtomicFlag()

    /**
     * Discover all [PartnerAdapter] entries from the application's manifest metadata
     * and instantiate them via reflection (no-arg constructor required).
     *
     * Idempotent — subsequent calls are no-ops.
     */
    fun loadAdapters(context: Context) {
        // Only the first call gets past this check, and the flag is set before any loading, so a
        // load that finds nothing is never retried.
        if (!loadFlag.set()) return

        adapters = readAdapterClassNames(context)
            .distinct()
            .mapNotNull { className ->
                // Class.forName throws on an unknown name; such entries are skipped.
                runCatching { Class.forName(className) }.getOrNull()
            }
            .mapNotNull { adapterClass ->
                // getDeclaredConstructor().newInstance() throws if no no-arg constructor,
                // or if the adapter's constructor itself throws — such adapters are skipped.
                runCatching { instantiateAdapter(adapterClass) }.getOrNull()
            }
    }

    /**
     * Warm up all discovered adapters.
     */
    fun warmUpAdapters(context: Context) {
        // This does nothing until loadAdapters has filled the list.
        adapters.forEach { it.warmUp(context) }
    }

    /**
     * Clears user data for each adapter in parallel and waits until all of them finish.
     */
    suspend fun clearAllUserData(context: Context) {
        // If clearUserData throws before it returns a job, the remaining adapters are never
        // cleared and no job is joined.
        adapters.map { adapter ->
            adapter.clearUserData(context)
        }.joinAll()
    }

    /**
     * Disable or re-enable a specific adapter by ID.
     *
     * Calls [PartnerAdapter.disable] on the adapter, if one with that ID exists.
     */
    fun disableAdapter(
        context: Context,
        id: String,
        disabled: Boolean
    ) {
        findAdapter(id)?.disable(context, disabled)
    }

    /**
     * Find an adapter by its [PartnerAdapter.id] key.
     */
    fun findAdapter(id: String): PartnerAdapter? {
        // If two adapters share an id, only the first in the list is ever found.
        return adapters.firstOrNull { it.id == id }
    }

    /**
     * Initialize adapters with the given config.
     *
     * - Each adapter listed in [PartnerConfig.partners] is initialized in parallel;
     *   entries without a matching adapter or whose initialization throws are skipped.
     * - After all initializations have finished, adapters that are still
     *   uninitialized are stopped.
     */
    suspend fun initializeAdapters(context: Context, config: PartnerConfig) {
        // A null result, from a missing adapter or from initialize throwing before it returns a
        // job, is dropped. A failure inside a returned job is not caught by runCatching.
        val jobs = config.partners.mapNotNull { partnerSetting ->
            runCatching {
                val adapter = findAdapter(partnerSetting.id)
                adapter?.initialize(context, partnerSetting.settings)
            }.getOrNull()
        }
        jobs.joinAll()
        // This runs only after every initialization job has finished, so no adapter is stopped
        // while it is still initializing. Adapters with no entry in the config are never
        // initialized, so they are stopped here too.
        for (adapter in uninitializedAdapters) {
            adapter.stop(context)
        }
    }

    // --- Private helpers ---

    /**
     * Read all [PartnerAdapter] class names from the application's manifest
     * `<meta-data>` entries that carry the `"ixdatra-adapter"` value.
     *
     * @return list of fully-qualified class names, or empty list on failure.
     */
    private fun readAdapterClassNames(context: Context): List<String> {
        return runCatching {
            val pm = context.packageManager
            val appInfo = pm.getCompatApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            // Having no metadata, like any PackageManager failure, gives an empty list.
            val metaData = appInfo.metaData ?: return@runCatching emptyList<String>()
            metaData.keySet()
                .filter { key ->
                    metaData.getStringValue(key) == "ixdatra-adapter"
                }
        }.getOrElse { emptyList() }
    }

    /**
     * Instantiate a [PartnerAdapter] from its [Class] via its no-arg constructor.
     * Failures are logged and yield null.
     */
    private fun instantiateAdapter(adapterClass: Class<*>): PartnerAdapter? {
        return runCatching {
            // A class that does not implement PartnerAdapter fails this cast, and that failure is
            // logged and gives null like any other.
            adapterClass.getDeclaredConstructor().newInstance() as PartnerAdapter
        }
            .onFailure { error ->
                IxdatraLog.e("Failed to instantiate adapter", error)
            }
            .onSuccess { adapter ->
                IxdatraLog.v("${adapter.name} adapter found (version ${adapter.version})")
            }
            .getOrNull()
    }
}
