/*
 * Adapts a native BoxInstance to the CoreRuntime interface by forwarding most calls straight to
 * the wrapped object. The only state is the native reference. Two calls differ: the URL test goes
 * through Libcore.urlTest with the instance passed in, and the current group tag is found by
 * reflection.
 */
package io.nekohasekai.sagernet.bg.proto

import libcore.BoxInstance
import libcore.Libcore

class SingBoxCoreRuntime(val native: BoxInstance) : CoreRuntime {

    override fun queryStats(tag: String, direct: String): Long {
        return native.queryStats(tag, direct)
    }

    override fun wake() {
        native.wake()
    }

    override fun close() {
        native.close()
    }

    override fun setV2rayStats(tags: String) {
        native.setV2rayStats(tags)
    }

    override fun sleep() {
        native.sleep()
    }

    // Looked up by reflection because the native binding may expose either spelling, or none.
    override fun proxyGroupNowTag(): String {
        // Any failure gives an empty string, as does a non-String result. Failures include a
        // missing method or an exception thrown by the invoked method.
        return try {
            val method = native.javaClass.methods.firstOrNull {
                (it.name == "proxyGroupNowTag" || it.name == "ProxyGroupNowTag") && it.parameterTypes.isEmpty()
            } ?: return ""
            (method.invoke(native) as? String).orEmpty()
        } catch (e: Throwable) {
            ""
        }
    }

    override fun start() {
        native.start()
    }

    override fun selectOutbound(tag: String): Boolean {
        return native.selectOutbound(tag)
    }

    /**
     * timeoutMs is passed through unchanged, and the returned Int comes straight from Libcore.
     */
    override fun urlTest(link: String, timeoutMs: Int): Int {
        return Libcore.urlTest(native, link, timeoutMs)
    }

    override fun setAsMain() {
        native.setAsMain()
    }
}
