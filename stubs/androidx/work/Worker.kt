/*
 * Stand-in for AndroidX WorkManager (not served on Maven Central), part 1 of 2: the worker and its
 * requests. WorkManager.kt beside it runs them. Only the members this app calls are here.
 * Constraints and tags are kept on the request but not enforced.
 */
package androidx.work

import android.content.Context
import java.util.concurrent.TimeUnit

enum class NetworkType { CONNECTED }

/** The one backoff policy there is here: the delay doubles with each retry. */
enum class BackoffPolicy { EXPONENTIAL }

/** KEEP drops a request while one of that name waits or runs; APPEND_OR_REPLACE runs after it. */
enum class ExistingWorkPolicy { KEEP, APPEND_OR_REPLACE }

/** KEEP leaves a periodic work of that name in place; REPLACE cancels it and starts the new one. */
enum class ExistingPeriodicWorkPolicy { KEEP, REPLACE }

class Constraints private constructor(val requiredNetworkType: NetworkType?) {
  class Builder {
    private var requiredNetworkType: NetworkType? = null

    fun setRequiredNetworkType(networkType: NetworkType) = apply { requiredNetworkType = networkType }

    fun build() = Constraints(requiredNetworkType)
  }
}

class WorkerParameters

abstract class Worker(context: Context, @Suppress("UNUSED_PARAMETER") workerParams: WorkerParameters) {
  val applicationContext: Context = context.applicationContext

  /** Set when the work is cancelled while this worker runs. */
  @Volatile
  var isStopped = false
    internal set

  abstract fun doWork(): Result

  class Result private constructor() {
    companion object {
      private val SUCCESS = Result()
      private val RETRY = Result()

      @JvmStatic
      fun success() = SUCCESS

      @JvmStatic
      fun retry() = RETRY
    }
  }
}

abstract class WorkRequest internal constructor(builder: Builder<*, *>) {
  internal val workerClass = builder.workerClass
  val tags: Set<String> = builder.tags.toSet()
  val constraints = builder.constraints
  internal val backoffDelayMillis = builder.backoffDelayMillis

  abstract class Builder<B : Builder<B, W>, W : WorkRequest> internal constructor(
    internal val workerClass: Class<out Worker>
  ) {
    internal val tags = LinkedHashSet<String>()
    internal var constraints = Constraints.Builder().build()
    internal var backoffDelayMillis = TimeUnit.SECONDS.toMillis(30)

    fun addTag(tag: String) = self().also { tags += tag }

    fun setConstraints(constraints: Constraints) = self().also { this.constraints = constraints }

    fun setBackoffCriteria(backoffPolicy: BackoffPolicy, backoffDelay: Long, timeUnit: TimeUnit) =
      self().also { backoffDelayMillis = timeUnit.toMillis(backoffDelay) }

    abstract fun build(): W

    @Suppress("UNCHECKED_CAST")
    private fun self() = this as B
  }
}

class OneTimeWorkRequest private constructor(builder: Builder) : WorkRequest(builder) {
  class Builder(workerClass: Class<out Worker>) : WorkRequest.Builder<Builder, OneTimeWorkRequest>(workerClass) {
    override fun build() = OneTimeWorkRequest(this)
  }
}

class PeriodicWorkRequest private constructor(builder: Builder) : WorkRequest(builder) {
  internal val intervalMillis = builder.intervalMillis

  class Builder(workerClass: Class<out Worker>, repeatInterval: Long, repeatIntervalTimeUnit: TimeUnit) :
    WorkRequest.Builder<Builder, PeriodicWorkRequest>(workerClass) {
    internal val intervalMillis = repeatIntervalTimeUnit.toMillis(repeatInterval)

    override fun build() = PeriodicWorkRequest(this)
  }
}
