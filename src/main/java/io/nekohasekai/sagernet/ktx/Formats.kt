package io.nekohasekai.sagernet.ktx

import io.nekohasekai.sagernet.fmt.Serializable

fun <T : Serializable> T.applyDefaultValues(): T {
    initializeDefaultValues()
    return this
}
