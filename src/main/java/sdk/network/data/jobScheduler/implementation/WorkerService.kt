/*
 * Runs scheduled work as a JobService: each job's extras name a worker class, which is built by
 * reflection and whose doWork runs in a coroutine on the IO dispatcher. Each coroutine stays in
 * the jobs map under its job id until it finishes, removes itself and reports completion. All
 * coroutines share one SupervisorJob, so one failing does not cancel the rest, and onDestroy
 * cancels them together.
 */
package sdk.network.data.jobScheduler.implementation

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context

import androidx.annotation.Keep

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@Keep
class WorkerService : JobService() {

    internal val TAG = WorkerService::class.java.simpleName
    private val serviceJob = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.IO + serviceJob)
    /** The running work of each job, by job id, so that stopping one job stops only that one. */
    private val jobs = ConcurrentHashMap<Int, Job>()

    override fun onDestroy() {
        super.onDestroy()
        serviceJob.cancel()
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        // Returning false tells the scheduler no work is ongoing, so missing params, extras or
        // worker_class end the job at once.
        params ?: return false

        val extras = params.extras ?: return false
        val className = extras.getString("worker_class") ?: return false
        val isPeriodic = extras.getBoolean("periodic", false)


        return try {
            // Workers are created reflectively through their single-argument Context constructor
            val workerClass = Class.forName(className)
            val constructor = workerClass.constructors.find { c ->
                val p = c.parameterTypes
                // The one parameter must accept a Context, meaning it is Context or one of its
                // supertypes.
                p.size == 1 && p[0].isAssignableFrom(Context::class.java)
            } ?: throw NoSuchMethodException("No Context constructor for $className")

            // A class that is not a Worker fails this cast; that, a missing class or a missing
            // constructor all reach the catch and return false.
            val worker = constructor.newInstance(applicationContext) as Worker

            if (isPeriodic) {
                jobs[params.jobId] = scope.launch {
                    when (worker.doWork()) {
                        is Worker.Result.Success -> { }
                        is Worker.Result.Failure -> { }
                    }
                    jobs.remove(params.jobId)
                    // Passing false asks for no retry; a periodic job still runs again on its
                    // period.
                    jobFinished(params, false)
                }

            } else {

                jobs[params.jobId] = scope.launch {
                    when (worker.doWork()) {
                        is Worker.Result.Success -> {

                        }

                        is Worker.Result.Failure -> {

                        }
                    }
                    jobs.remove(params.jobId)
                    jobFinished(params, false)
                }

            }

            // True means the work goes on in the coroutine, so the job stays active until
            // jobFinished is called.
            true
        } catch (e: Exception) {
            false
        }
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        // Only this job id's coroutine is cancelled; returning true asks the scheduler to
        // reschedule the stopped job.
        params?.let { jobs.remove(it.jobId)?.cancel() }
        return true
    }

    override fun onNetworkChanged(params: JobParameters) {}
}
