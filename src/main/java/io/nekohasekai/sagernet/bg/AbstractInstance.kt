package io.nekohasekai.sagernet.bg

/** A local endpoint that runs beside the core while it runs, such as an olcRTC or TRSL client. */
interface AbstractInstance {
    fun launch()
    fun close()
}
