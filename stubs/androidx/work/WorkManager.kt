/*
 * Stand-in for AndroidX WorkManager (not served on Maven Central), part 2 of 2: runs unique work
 * on background threads. A worker is created by reflection with (Context, WorkerParameters);
 * Result.retry() runs it again after its backoff, which doubles each time up to five hours; periodic
 * work runs at once and then at its interval; cancelling drops waiting work and stops a running
 * worker. Work is kept in memory only, for the life of the process.
 */
package androidx.work

import android.content.Context
import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class WorkManager private constructor(private val context: Context) {
  private val executor: ScheduledExecutorService = Executors.newScheduledThreadPool(2) { task ->
    Thread(task, "WorkManager").apply { isDaemon = true }
  }

  /** Per unique name, the work that runs first and the work appended after it. */
  private val chains = HashMap<String, ArrayDeque<Job>>()

  @Synchronized
  fun enqueueUniqueWork(uniqueWorkName: String, existingWorkPolicy: ExistingWorkPolicy, work: OneTimeWorkRequest) {
    val chain = chains[uniqueWorkName]
    if (chain.isNullOrEmpty()) {
      start(uniqueWorkName, work)
    } else if (existingWorkPolicy == ExistingWorkPolicy.APPEND_OR_REPLACE) {
      chain.addLast(Job(uniqueWorkName, work))
    }
  }

  @Synchronized
  fun enqueueUniquePeriodicWork(
    uniqueWorkName: String,
    existingPeriodicWorkPolicy: ExistingPeriodicWorkPolicy,
    work: PeriodicWorkRequest
  ) {
    if (existingPeriodicWorkPolicy == ExistingPeriodicWorkPolicy.KEEP && !chains[uniqueWorkName].isNullOrEmpty()) return
    cancelUniqueWork(uniqueWorkName)
    start(uniqueWorkName, work)
  }

  @Synchronized
  fun cancelUniqueWork(uniqueWorkName: String) {
    chains.remove(uniqueWorkName)?.forEach { it.cancel() }
  }

  private fun start(uniqueWorkName: String, work: WorkRequest) {
    val job = Job(uniqueWorkName, work)
    chains.getOrPut(uniqueWorkName) { ArrayDeque() }.addLast(job)
    job.schedule(0L)
  }

  private inner class Job(val uniqueWorkName: String, val request: WorkRequest) {
    private var future: ScheduledFuture<*>? = null
    private var worker: Worker? = null
    private var cancelled = false
    private var retries = 0

    fun schedule(delayMillis: Long) {
      future = executor.schedule(::run, delayMillis, TimeUnit.MILLISECONDS)
    }

    fun cancel() {
      cancelled = true
      future?.cancel(false)
      worker?.isStopped = true
    }

    private fun run() {
      val result = try {
        val created = synchronized(this@WorkManager) {
          if (cancelled) return
          request.workerClass
            .getConstructor(Context::class.java, WorkerParameters::class.java)
            .newInstance(context, WorkerParameters())
            .also { worker = it }
        }
        created.doWork()
      } catch (e: Exception) {
        Log.e(TAG, "Work $uniqueWorkName failed", e)
        null
      }
      synchronized(this@WorkManager) {
        worker = null
        if (cancelled) return
        if (result === Worker.Result.retry()) {
          retries += 1
          schedule(minOf(request.backoffDelayMillis shl minOf(retries - 1, 20), MAX_BACKOFF_MILLIS))
        } else if (request is PeriodicWorkRequest) {
          retries = 0
          schedule(request.intervalMillis)
        } else {
          val chain = chains.getValue(uniqueWorkName)
          chain.removeFirst()
          if (chain.isEmpty()) chains.remove(uniqueWorkName) else chain.first().schedule(0L)
        }
      }
    }
  }

  companion object {
    private const val TAG = "WorkManager"
    private val MAX_BACKOFF_MILLIS = TimeUnit.HOURS.toMillis(5)
    private var instance: WorkManager? = null

    /** One manager per application; a new application (a new process, or a new test) gets a new one. */
    @JvmStatic
    @Synchronized
    fun getInstance(context: Context): WorkManager {
      val application = context.applicationContext
      instance?.let { if (it.context === application) return it else it.executor.shutdownNow() }
      return WorkManager(application).also { instance = it }
    }
  }
}
