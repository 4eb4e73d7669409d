package io.nekohasekai.sagernet

object GroupType {
    const val SUBSCRIPTION = 1
}

/** How a group sorts its profiles; ProxyEntitySortKt reads these values. */
object GroupOrder {
    const val ORIGIN = 0
    const val BY_NAME = 1
    const val BY_DELAY = 2
}
