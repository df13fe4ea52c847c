/*
 * Subclasses put their work in the suspend doWork and report Success, or Failure with an optional
 * cause; because Result is sealed, a when can cover both cases.
 */
package sdk.network.data.jobScheduler.implementation

import android.content.Context

/**
 * A unit of work that [WorkerService] creates by class name, through this Context constructor.
 */
abstract class Worker(protected val context: Context) {

    abstract suspend fun doWork(): Result

    sealed class Result {
        object Success : Result()
        data class Failure(val error: Throwable? = null) : Result()
    }
}
