/*
 * Maps the app's current App Standby Bucket, read from UsageStatsManager, onto the StandbyBucket
 * enum. It keeps one context and one manager for the whole process.
 */
package sdk.network

import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build

import sdk.data.enums.StandbyBucket

object StandbyBuckets {
    private var context: Context? = null
    private lateinit var usageStatsManager: UsageStatsManager

    /**
     * Only the first call stores the context and looks up UsageStatsManager, and later calls are
     * ignored. Returning the object allows chaining.
     */
    fun init(appContext: Context): StandbyBuckets {
        if (context == null) {
            context = appContext
            usageStatsManager = context!!.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        }
        return this
    }

    /**
     * On API 28 and later, calling this before init throws because usageStatsManager has not been
     * set yet.
     */
    fun getStandbyBucket(): StandbyBucket {
        // App Standby Buckets API is only available on Android 9 (API level 28) and later.
        if (Build.VERSION.SDK_INT < 28) {
            return StandbyBucket.UNKNOWN
        }

        // 5 (exempted) and 50 (never) are not public SDK constants
        return when(usageStatsManager.appStandbyBucket) {
            UsageStatsManager.STANDBY_BUCKET_ACTIVE -> StandbyBucket.ACTIVE
            UsageStatsManager.STANDBY_BUCKET_FREQUENT -> StandbyBucket.FREQUENT
            UsageStatsManager.STANDBY_BUCKET_RARE -> StandbyBucket.RARE
            50 -> StandbyBucket.NEVER
            5 -> StandbyBucket.EXEMPTED
            UsageStatsManager.STANDBY_BUCKET_WORKING_SET -> StandbyBucket.WORKING_SET
            UsageStatsManager.STANDBY_BUCKET_RESTRICTED -> StandbyBucket.RESTRICTED
            else -> StandbyBucket.UNKNOWN
        }
    }
}
