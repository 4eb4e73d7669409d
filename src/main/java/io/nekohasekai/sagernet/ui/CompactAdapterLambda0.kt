/*
 * Zero-argument callback that, depending on classId, either runs refreshAfterChange or runs
 * pingAllSwipe, and returns whatever that call returns.
 */
package io.nekohasekai.sagernet.ui

class CompactAdapterLambda0(
    private val controller: ModernCompactHomeController,
    private val classId: Int,
) : () -> Any? {

    override fun invoke(): Any? = when (classId) {
        0 -> ModernCompactHomeController.CompactAdapter.refreshAfterChange(controller)
        else -> ModernCompactHomeController.CompactSwipePingCallback.pingAllSwipe(controller)
    }
}
