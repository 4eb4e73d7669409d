/*
 * Shows an alert dialog holding the exception's readable message, then returns.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.ktx.alert
import io.nekohasekai.sagernet.ktx.readableMessage

fun MainActivity.importProfileError(e: Exception) {
    alert(e.readableMessage).show()
}
