/*
 * Saves the studio's rule off the main thread, resets the form after creating a new rule, and in
 * every case clears the saving flag and refreshes the editor, even when the save throws.
 */
package io.nekohasekai.sagernet.ui

import android.widget.EditText
import com.google.android.material.button.MaterialButton
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.RuleEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

internal suspend fun saveRouteStudio(
    existingRule: RuleEntity?,
    name: EditText,
    addresses: EditText,
    rule: RuleEntity,
    destination: Ref.ObjectRef<String>,
    activity: RouteFragment,
    closeReceiver: () -> Unit,
    saving: Ref.BooleanRef,
    targetButton: MaterialButton,
    appButton: MaterialButton,
    save: MaterialButton,
) {
    try {
        withContext(Dispatchers.IO) {
            saveRuleEntity(existingRule, rule)
        }
        // Only a newly created rule resets the fields to the bypass default; an edited rule keeps
        // its values.
        if (existingRule == null) {
            name.text.clear()
            addresses.text.clear()
            rule.packages = emptySet()
            rule.outbound = -1L
            destination.element = activity.getString(R.string.route_bypass)
        }
        // Reached only after a successful save; a thrown error skips it.
        closeReceiver()
    } finally {
        // Cleared in finally so a failed save does not leave the save button locked.
        saving.element = false
        bindStudioEditorRefresh(
            targetButton,
            activity,
            destination,
            appButton,
            rule,
            save,
            saving,
            addresses,
        )
    }
}
