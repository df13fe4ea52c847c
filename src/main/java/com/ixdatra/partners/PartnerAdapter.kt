/*
 * The contract an adapter implements: state flags plus calls to warm up, initialize with settings,
 * clear user data, disable and stop. initialize may return no Job, while clearUserData always
 * returns one.
 */
package com.ixdatra.partners

import android.content.Context
import kotlinx.coroutines.Job

/**
 * A partner SDK adapter. The app that registers one in its manifest supplies the class.
 */
interface PartnerAdapter {
    val id: String
    val name: String
    val version: String
    val isInitialized: Boolean
    val isReady: Boolean
    val isStarted: Boolean
    val isStopped: Boolean

    fun warmUp(context: Context)
    fun initialize(context: Context, settings: Map<String, String>): Job?
    fun clearUserData(context: Context): Job
    fun disable(context: Context, disabled: Boolean)
    fun stop(context: Context)
}
