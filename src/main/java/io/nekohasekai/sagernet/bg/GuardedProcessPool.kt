package io.nekohasekai.sagernet.bg

/**
 * The local endpoints a core instance depends on: each is launched before the core starts and closed
 * with it. A failure while one of them is closed goes to onFatal.
 */
class GuardedProcessPool(private val onFatal: (Throwable) -> Unit) {
    private val instances = mutableListOf<AbstractInstance>()

    val processCount get() = synchronized(instances) { instances.size }

    /** Launches the endpoint on this thread; a launch that throws leaves the pool as it was. */
    fun start(instance: AbstractInstance) {
        instance.launch()
        synchronized(instances) { instances.add(instance) }
    }

    fun close() {
        val all = synchronized(instances) { instances.toList().also { instances.clear() } }
        for (instance in all.asReversed()) runCatching { instance.close() }.onFailure(onFatal)
    }
}
