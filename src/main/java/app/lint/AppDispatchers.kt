/*
 * Holds one shared dispatcher for CPU-bound work. It is created once and capped at parallelism(),
 * and dispatcher() always returns that same instance.
 */
package app.lint

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** The dispatchers the app's CPU-bound work runs on. */
object AppDispatchers {
    /** How many CPU-bound tasks run at once: one per core, at least two. */
    fun parallelism(): Int = Runtime.getRuntime().availableProcessors().coerceAtLeast(2)

    /**
     * On a machine with a single core the cap is still 2.
     */
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    val CPU: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(parallelism())

    fun dispatcher(): CoroutineDispatcher = CPU
}
