package moe.matsuri.nb4a

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.fmt.KryoConverters
import io.nekohasekai.sagernet.ktx.app

object Protocols {

    /** Profiles of the same type whose settings match in everything but the name. */
    class Deduplication(val bean: AbstractBean, val type: String) {

        private val settings = String(KryoConverters.serialize(bean.clone().apply { name = "" }), Charsets.ISO_8859_1)

        override fun equals(other: Any?) = other is Deduplication && type == other.type && settings == other.settings

        override fun hashCode() = 31 * type.hashCode() + settings.hashCode()
    }

    /** A short text for the usual network errors of a test; other errors as they are. */
    fun genFriendlyMsg(msg: String): String {
        val lower = msg.lowercase()
        return when {
            "timeout" in lower || "timed out" in lower || "deadline exceeded" in lower -> app.getString(R.string.connection_test_timeout)
            "refused" in lower -> app.getString(R.string.connection_test_refused)
            "unreachable" in lower -> app.getString(R.string.connection_test_unreachable)
            "no such host" in lower -> app.getString(R.string.connection_test_domain_not_found)
            else -> msg
        }
    }
}
