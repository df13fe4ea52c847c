/*
 * Registers one set of Application.ActivityLifecycleCallbacks and passes each activity event to
 * two listener sets, after handing the activity to LifecycleApi.update. The current activity is
 * set when an activity starts or resumes. It is cleared on stop, but only if the stopping activity
 * is still the current one. initialize(Context) can set current from an Activity context before
 * the callbacks are registered. The callbacks are registered only when initialized.set() returns
 * true. Foreground state is read from ProcessLifecycle.
 */
package io.bravovia.lifecycle

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.annotation.Keep
import io.bravovia.atomic.AtomicFlag
import io.bravovia.kotlin.WeakReferenceDelegate
import io.bravovia.lifecycle.api.LifecycleApi
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.jvm.JvmStatic

@Keep
@Suppress("DEPRECATION", "unused")
object ActivityLifecycle {

    /**
     * Sets, so adding the same listener twice registers it once. They are copied on write, so a
     * listener may remove itself from inside a callback.
     */
    private val eventListeners = CopyOnWriteArraySet<EventListener>()

    private val initialized = AtomicFlag()
    private val listeners = CopyOnWriteArraySet<Listener>()
    /**
     * Every callback except save-instance-state first passes the activity to LifecycleApi.update
     * and then notifies listeners.
     */
    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            LifecycleApi.update(activity)
            eventListeners.forEach { it.onCreate(activity) }
        }

        override fun onActivityDestroyed(activity: Activity) {
            LifecycleApi.update(activity)
            eventListeners.forEach { it.onDestroy(activity) }
        }

        override fun onActivityPaused(activity: Activity) {
            LifecycleApi.update(activity)
            eventListeners.forEach { it.onPause(activity) }
            // Legacy listeners hear onBackground on every pause, not only when the process leaves
            // the foreground, so moving between two activities gives onBackground followed by
            // onForeground.
            listeners.forEach { it.onBackground(activity) }
        }

        override fun onActivityResumed(activity: Activity) {
            LifecycleApi.update(activity)
            current = activity
            eventListeners.forEach { it.onResume(activity) }
            listeners.forEach { it.onForeground(activity) }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            /* no-op */
        }

        override fun onActivityStarted(activity: Activity) {
            LifecycleApi.update(activity)
            // Setting current on start as well as on resume makes it point at a visible activity
            // before that activity reaches the front.
            current = activity
            eventListeners.forEach { it.onStart(activity) }
        }

        override fun onActivityStopped(activity: Activity) {
            LifecycleApi.update(activity)
            // When activity A opens B, Android stops A after B has started and resumed. Clearing
            // current without this check would leave it null while B is showing.
            if (current == activity) {
                current = null
            }
            eventListeners.forEach { it.onStop(activity) }
        }
    }

    @JvmStatic
    var current: Activity? by WeakReferenceDelegate()
        private set

    @JvmStatic
    fun addListener(listener: EventListener) {
        eventListeners.add(listener)
    }

    @JvmStatic
    fun removeListener(listener: EventListener) {
        eventListeners.remove(listener)
    }

    @Keep
    abstract class EventListener {

        open fun onCreate(activity: Activity?) {}
        open fun onDestroy(activity: Activity) {}

        open fun onPause(activity: Activity) {}
        open fun onResume(activity: Activity) {}

        open fun onStart(activity: Activity) {}
        open fun onStop(activity: Activity) {}

    }

    @Deprecated("Deprecated interface")
    @Keep
    interface Listener {

        fun onBackground(activity: Activity?) {}
        fun onForeground(activity: Activity) {}

    }

    @Deprecated(
        message = "Use ProcessLifecycle.isForeground instead",
        replaceWith = ReplaceWith("ProcessLifecycle.isForeground")
    )
    @JvmStatic
    val isForeground: Boolean
        get() = ProcessLifecycle.isForeground

    // region Initialization

    internal fun initialize(app: Application) {
        // A later call returns here, so the callbacks are registered at most once and events are
        // not delivered twice.
        if (!initialized.set()) {
            return
        }

        app.registerActivityLifecycleCallbacks(lifecycleCallbacks)
    }

    internal fun initialize(context: Context) {
        // This only fills an empty slot, so it never replaces an activity that the callbacks have
        // already recorded.
        if (current == null && context is Activity) {
            current = context
        }

        // This throws ClassCastException if applicationContext is not an Application.
        val app = context.applicationContext as Application
        initialize(app)
    }

    // endregion

    // region Listeners

    @JvmStatic
    fun addListener(listener: Listener, notifyImmediately: Boolean = false) {
        listeners.add(listener)

        if (!notifyImmediately) {
            return
        }

        // In the foreground with no current activity, the listener gets no call. In the
        // background, onBackground may receive null.
        if (isForeground) {
            current?.let { listener.onForeground(it) }
        } else {
            listener.onBackground(current)
        }
    }

    @JvmStatic
    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    // endregion
}
