/*
 * Kotlin wrappers that forward group ordering, profile ordering within a group, and the per-app
 * route map built from rules to Java static methods of the same names.
 */
package io.nekohasekai.sagernet.database

// Kotlin callers use these Java statics as top-level functions and as extensions.

fun sortedForConfigurationDisplay(groups: Iterable<ProxyGroup>): List<ProxyGroup> =
    ProxyGroupDisplayOrderKt.sortedForConfigurationDisplay(groups)

/**
 * Without this JvmName, the extension and the top-level function would compile to the same static
 * signature and clash.
 */
@JvmName("sortedForConfigurationDisplayOf")
fun Iterable<ProxyGroup>.sortedForConfigurationDisplay() = sortedForConfigurationDisplay(this)

fun sortedProfilesForGroup(profiles: List<ProxyEntity>, group: ProxyGroup): List<ProxyEntity> =
    ProxyEntitySortKt.sortedProfilesForGroup(profiles, group)

@JvmName("sortedProfilesForGroupOf")
fun List<ProxyEntity>.sortedProfilesForGroup(group: ProxyGroup) = sortedProfilesForGroup(this, group)

fun wholeApplicationRoutes(rules: List<RuleEntity>): Map<String, Long> =
    RuleEntityKt.wholeApplicationRoutes(rules)
