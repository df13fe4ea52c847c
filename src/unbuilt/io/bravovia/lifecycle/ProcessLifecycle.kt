/*
 * Watches ProcessLifecycleOwner to report when the whole process enters or leaves the foreground.
 * ON_START and ON_STOP refresh LifecycleApi with the stored application context and then notify
 * every listener. initialize stores that context, starts LifecycleApi once Bravovia has finished
 * initializing, and attaches the observer. isForeground reads the process lifecycle state
 * directly.
 */
package io.bravovia.lifecycle

import android.annotation.SuppressLint
import android.content.Context
import androidx.annotation.Keep
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import io.bravovia.Bravovia
import io.bravovia.atomic.AtomicFlag
import io.bravovia.lifecycle.api.LifecycleApi
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

@SuppressLint("StaticFieldLeak")
@Keep
object ProcessLifecycle {

    private var context: Context? = null

    private val initialized = AtomicFlag()
    private val listeners = mutableSetOf<Listener>()
    private val lifecycleObserver = object : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onStart() {
            // The context is set before the observer is attached, so this update runs whenever the
            // observer fires.
            context?.let { LifecycleApi.update(it) }
            listeners.forEach { it.onForeground() }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun onStop() {
            context?.let { LifecycleApi.update(it) }
            listeners.forEach { it.onBackground() }
        }
    }

    private val lifecycle
        get() = ProcessLifecycleOwner.get().lifecycle

    @JvmOverloads
    @JvmStatic
    fun addListener(listener: Listener, notifyImmediately: Boolean = false) {
        listeners.add(listener)

        if (!notifyImmediately) {
            return
        }

        if (isForeground) {
            listener.onForeground()
        } else {
            listener.onBackground()
        }
    }

    @JvmStatic
    val isForeground: Boolean
        get() = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    @JvmStatic
    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    internal fun initialize(context: Context) {
        if (!initialized.set()) {
            return
        }

        // Only the application context is kept, which outlives any single activity held by this
        // object.
        this.context = context.applicationContext

        // LifecycleApi starts once Bravovia finishes initializing, while the observer below is
        // attached at once.
        Bravovia.waitForInitialization { LifecycleApi.start(context) }
        // addObserver brings the observer up to the current state, so if the process is already
        // started, onStart runs right away and listeners hear onForeground.
        lifecycle.addObserver(lifecycleObserver)
    }

    @Keep
    abstract class Listener {

        open fun onBackground() {}
        open fun onForeground() {}

    }

}
