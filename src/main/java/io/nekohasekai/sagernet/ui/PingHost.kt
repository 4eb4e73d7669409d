/*
 * Reports whether a host answers within the timeout, in milliseconds.
 */
package io.nekohasekai.sagernet.ui

import java.net.InetAddress

/**
 * Any exception, such as an unresolvable host, yields false.
 */
suspend fun pingHost(host: String, timeoutMs: Int): Boolean = runCatching {
    InetAddress.getByName(host).isReachable(timeoutMs)
}.getOrDefault(false)
