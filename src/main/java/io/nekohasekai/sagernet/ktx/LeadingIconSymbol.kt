/*
 * Holds a leading symbol, the text after it, and whether that symbol is a region flag.
 */
package io.nekohasekai.sagernet.ktx

internal data class LeadingIconSymbol(
    val symbol: String,
    val rest: String,
    val isRegionFlag: Boolean
)
