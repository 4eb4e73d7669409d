/*
 * Creates the rule when no existing one is given, otherwise updates it, passing a copy rather than
 * the editor's instance.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.RuleEntity

internal suspend fun saveRuleEntity(existingRule: RuleEntity?, rule: RuleEntity) {
    if (existingRule == null) {
        ProfileManager.createRule(rule.copy())
    } else {
        ProfileManager.updateRule(rule.copy())
    }
}
