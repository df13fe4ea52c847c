/*
 * Schedules workers through the platform JobScheduler so that WorkerService runs them. Each
 * request becomes a JobInfo whose extras carry the worker class name, a periodic flag and a tag,
 * which WorkerService reads back when the job starts. Job ids are hashed from tag, kind and class
 * name, so scheduling the same request again replaces its earlier job. A separate check reports
 * whether the app can receive the boot broadcast, and stopAll cancels every job the app has.
 */
package sdk.network.data.jobScheduler.implementation

import android.Manifest
import android.annotation.SuppressLint
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.PersistableBundle

import androidx.annotation.Keep

import sdk.network.platform.receivers.BootCompletedReceiver

@Keep
object WorkManagerLite {

    private val TAG = WorkManagerLite::class.java.simpleName


    private fun hasBootPermission(context: Context): Boolean {
        val result = context.packageManager.checkPermission(
            Manifest.permission.RECEIVE_BOOT_COMPLETED, context.packageName
        )
        return PackageManager.PERMISSION_GRANTED == result
    }


    private fun isBootReceiverEnabled(context: Context): Boolean {
        val component = ComponentName(context, BootCompletedReceiver::class.java)
        val state = context.packageManager.getComponentEnabledSetting(component)
        // DEFAULT means no runtime override is set, so it counts as enabled along with an explicit
        // ENABLED.
        return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                || state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
    }


    @Throws(PackageManager.NameNotFoundException::class)
    private fun isInstalledOnInternalStorage(context: Context): Boolean {
        val info = context.packageManager.getApplicationInfo(context.packageName, 0)
        // A zero FLAG_EXTERNAL_STORAGE bit means the app is installed on internal storage.
        return (info.flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE) == 0
    }


    @Throws(PackageManager.NameNotFoundException::class)
    fun canReceiveBoot(context: Context): Boolean {
        // All three checks must pass; && stops at the first false, so getApplicationInfo and its
        // NameNotFoundException are reached only when the first two hold.
        return hasBootPermission(context) &&
                isBootReceiverEnabled(context) &&
                isInstalledOnInternalStorage(context)
    }



    @SuppressLint("MissingPermission")
    @Throws(PackageManager.NameNotFoundException::class)
    fun enqueue(request: PeriodicWorkRequest, context: Context) {
        canReceiveBoot(context)
        val workTag = request.tag.toString()
        val component = ComponentName(context, WorkerService::class.java)
        val schedule = context.getSystemService(JobScheduler::class.java)
        val extra = PersistableBundle().apply {
            putString("worker_class", request.workerClass.name)
            putBoolean("periodic", true)
            putString("job_tag", workTag)
        }

        // The same tag and class always give the same id, e.g. tag "sync" with class a.B hashes
        // "sync_periodic_a.B", so a repeat call replaces the scheduled job; the _periodic_ infix
        // keeps it apart from a one-time job for the same pair.
        val info = JobInfo.Builder(
            (workTag + "_periodic_" + request.workerClass.name).hashCode(),
            component
        )
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)
            .setPeriodic(request.repeatIntervalMillis, request.flexMillis)
            .setRequiresBatteryNotLow(true)
            .setRequiresStorageNotLow(true)
            .setExtras(extra)
            .build()

        schedule.schedule(info)
    }

    fun enqueueOneTime(request: OneTimeWorkRequest, context: Context) {
        val workTag = request.tag.toString()
        val component = ComponentName(context, WorkerService::class.java)
        val schedule = context.getSystemService(JobScheduler::class.java)
        val extra = PersistableBundle().apply {
            putString("worker_class", request.workerClass.name)
            putBoolean("periodic", false)
            putString("job_tag", workTag)
        }

        val builder = JobInfo.Builder(
            (workTag + "_oneTime_" + request.workerClass.name).hashCode(),
            component
        )

        // With a delay of zero or less no timing is set, so only the constraints below decide when
        // the job runs.
        if (request.delayMillis > 0) {
            builder.setMinimumLatency(request.delayMillis)
            // This gives a one-second window: a delay of 5000 runs between 5000 and 6000 ms after
            // scheduling, and at the deadline the job runs even if its constraints are unmet.
            builder.setOverrideDeadline(request.delayMillis + 1000)
        }

        val info = builder
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(false)
            .setRequiresBatteryNotLow(true)
            .setRequiresStorageNotLow(true)
            .setExtras(extra)
            .build()

        schedule.schedule(info)
    }

    fun stopAll(context: Context) {
        val scheduler =
            context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        // Cancels every job this app has scheduled, including any not created through this object.
        scheduler.cancelAll()
    }
}
