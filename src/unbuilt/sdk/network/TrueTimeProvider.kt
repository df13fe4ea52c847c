package sdk.network

import android.os.SystemClock
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import sdk.data.enums.Trusted
import sdk.data.model.time.TrueTime

object TrueTimeProvider : BaseStateTracker() {
    lateinit var p3Prefs: SettingsStore
    private val elapsedClock: () -> Long = { SystemClock.elapsedRealtime() }
    private val fallbackClock: () -> Long = { System.currentTimeMillis() }
    private val syncThresholdMs = 5_000L

    suspend fun getTrueTime(): TrueTime {
        val synced = elapsedClock()
        // With no stored sync, elapsed minus Long.MIN_VALUE overflows to a negative value, so the
        // cache is skipped. After a reboot the elapsed clock restarts, which also gives a negative
        // age.
        val sincePrior = elapsedClock() - readLong(p3Prefs.preferences, "synced_timestamp", Long.MIN_VALUE)
        // A sync from the last four hours is still trusted
        if (sincePrior in 0L until 14_400_000L) {
            val priorTimestamp = readLong(p3Prefs.preferences, "cached_timestamp", Long.MIN_VALUE)
            val priorElapsed = readLong(p3Prefs.preferences, "cached_elapsed_timestamp", Long.MIN_VALUE)
            val state = Trusted.ALREADY_TRUSTED
            // Offset in whole minutes; +05:30 gives 330.
            val offsetMinutes = OffsetDateTime.now().offset.totalSeconds / 60
            // Example: cached time 1_000_000, cached elapsed 500, now elapsed 2_500 gives
            // 1_002_000.
            return TrueTime(priorTimestamp + (synced - priorElapsed), state, offsetMinutes)
        }
        // The query is bounded to five seconds. Any exception yields null and the wall-clock
        // fallback below.
        val ntp = withContext(Dispatchers.IO) {
            val query = NtpQueryOnIoLambda(listOf("time.google.com", "pool.ntp.org"))
            try {
                withTimeout(5_000L) {
                    query(this)
                }
            } catch (_: Exception) {
                return@withContext null
            }.also {
                // Only reached on success, because the catch returns from withContext. withContext
                // waits for this launched start before returning.
                val start = EngineStartLambda(it)
                launch {
                    start(this)
                }
            }
        }
        if (ntp != null) {
            val time = ntp.ntpTimeMillis
            val state = Trusted.JUST_SYNCED_AND_TRUSTED
            val offsetMinutes = OffsetDateTime.now().offset.totalSeconds / 60
            return TrueTime(time, state, offsetMinutes)
        }
        // With no NTP answer, the device wall clock is returned and marked untrusted.
        val fallbackTime = fallbackClock()
        val state = Trusted.NOT_TRUSTED
        val offsetMinutes = OffsetDateTime.now().offset.totalSeconds / 60
        return TrueTime(fallbackTime, state, offsetMinutes)
    }


    override suspend fun collect(): CollectResult? {
        withContext(Dispatchers.IO) {
            val query = NtpQueryOnIoLambda(listOf("time.google.com", "pool.ntp.org"))
            try {
                withTimeout(5_000L) {
                    query(this)
                }
            } catch (_: Exception) {
                return@withContext null
            }.also {
                val start = EngineStartLambda(it)
                launch {
                    start(this)
                }
            }
        }
        // STARTED is returned whether or not the NTP query succeeded.
        return CollectResult.STARTED
    }

    override suspend fun onStop() {
    }

    fun cacheResult(sntp: SntpResult) {
        // Offset drifted beyond the threshold
        val isRealTimeIRL = Math.abs(p3Prefs.getCachedOffset() - sntp.offsetMillis) > syncThresholdMs
        if (isRealTimeIRL) {
            sntp.offsetMillis
        }

        // Cache everything with the current elapsed time
        val currentElapsed = elapsedClock()
        p3Prefs.setCachedOffset(sntp.offsetMillis)
        p3Prefs.setCachedTimestamp(sntp.ntpTimeMillis)
        // Paired with the cached timestamp so later reads can add the elapsed time since this
        // sync.
        p3Prefs.setCachedElapsedTimestamp(currentElapsed)
        // getTrueTime measures cache age against this value and trusts it for four hours.
        p3Prefs.setSyncedTimestamp(elapsedClock())
    }


}
