package ai.milera.sdk.provider

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

/**
 * Every call returns a new pool, since callers shut theirs down. The no-argument pool is
 * unbounded: schedulers run their waiters beside the tasks they wait for, and the ping sweep
 * queues a blocking probe per host.
 */
class WixiProviders {
    companion object {
        fun provideThreadPool(): ExecutorService = Executors.newCachedThreadPool()

        /**
         * Exactly n threads; extra tasks wait in the queue.
         */
        fun provideThreadPool(n: Int): ExecutorService = Executors.newFixedThreadPool(n)

        /**
         * With the default of one thread, scheduled tasks run one at a time.
         */
        fun provideScheduledThreadPool(n: Int = 1): ScheduledExecutorService =
            Executors.newScheduledThreadPool(n)

        fun provideSingleThreadPool(): ExecutorService = Executors.newSingleThreadExecutor()
    }
}
