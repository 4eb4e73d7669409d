package io.nekohasekai.sagernet.ui

/**
 * Delegates entirely to buildRows and adds no behaviour of its own.
 */
suspend fun ModernCompactHomeController.reloadRows() = buildRows()
