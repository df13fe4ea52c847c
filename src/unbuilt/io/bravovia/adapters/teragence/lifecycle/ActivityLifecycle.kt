/*
 * Tracks the app's current activity and whether the app is in the foreground, using one set of
 * activity lifecycle callbacks. Callers invoke initialize with any Context or with the
 * Application. The AtomicBoolean makes repeated calls no-ops, so the callbacks are registered only
 * once. After that, the callbacks set current on start and resume, switch isForeground on resume
 * and pause, and clear current when that same activity is destroyed.
 */
package io.bravovia.adapters.teragence.lifecycle

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import io.bravovia.kotlin.WeakReferenceDelegate
import java.util.concurrent.atomic.AtomicBoolean

object ActivityLifecycle {

    var current: Activity? by WeakReferenceDelegate()
        private set
    private val initialized = AtomicBoolean(false)

    val isForeground = MutableLiveData(false)

    val isInitialized: Boolean
        get() = initialized.get()

    fun initialize(context: Context) {
        // An Activity is recorded right away, because callbacks registered now miss its earlier
        // start and resume; the cast below throws if applicationContext is not an Application.
        if (context is Activity) {
            current = context
        }
        initialize(context.applicationContext as Application)
    }

    fun initialize(app: Application) {
        if (!initialized.compareAndSet(false, true)) {
            return
        }
        app.registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
    }

    /**
     * Listen to activity lifecycle events and update [current] and [isForeground]
     */
    private val activityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // Ignored
        }

        override fun onActivityStarted(activity: Activity) {
            current = activity
        }

        override fun onActivityResumed(activity: Activity) {
            current = activity
            // Setting MutableLiveData.value needs the main thread, which is where lifecycle
            // callbacks run.
            isForeground.value = true
        }

        override fun onActivityPaused(activity: Activity) {
            isForeground.value = false
        }

        override fun onActivityStopped(activity: Activity) {
            // Ignored
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            // Ignored
        }

        override fun onActivityDestroyed(activity: Activity) {
            // Clears current only when the destroyed activity is the one being tracked, so
            // destroying an older activity does not erase a newer current.
            if (current == activity) {
                current = null
            }
        }
    }
}
