/*
 * Offers a single-choice dialog of outbound directions for a route rule, then writes the pick into
 * the rule and the shared destination label and refreshes the editor buttons through
 * bindStudioEditorRefresh.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.widget.EditText
import com.google.android.material.button.MaterialButton
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.RuleEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

internal suspend fun chooseRouteDirection(
    context: Context,
    fragment: RouteFragment,
    rule: RuleEntity,
    destination: Ref.ObjectRef<String>,
    targetButton: MaterialButton,
    appButton: MaterialButton,
    save: MaterialButton,
    saving: Ref.BooleanRef,
    addresses: EditText,
) {
    // Profiles load on the IO dispatcher and sort by lowercased display name, so "alpha" and
    // "Beta" order ignoring case.
    val profiles = withContext(Dispatchers.IO) {
        SagerDatabase.proxyDao.getAll()
            .asSequence()
            .sortedBy { it.displayName().lowercase() }
            .toList()
    }
    // Fixed negative ids precede profile ids; with profiles "beta" and "Alpha" the rows read
    // bypass, proxy, Alpha, beta, and block sits third only when outbound is -2.
    val options = buildList {
        add(-1L to fragment.getString(R.string.route_bypass))
        add(0L to fragment.getString(R.string.route_proxy))
        // Block is only offered when the rule already uses it
        if (rule.outbound == -2L) add(-2L to fragment.getString(R.string.route_block))
        profiles.forEach { add(it.id to it.displayName()) }
    }

    // The checked row is matched on rule.outbound; an id absent from the list gives -1, leaving no
    // row checked.
    routeStudioDialog(context)
        .setTitle(R.string.route_studio_choose_direction)
        .setSingleChoiceItems(
            options.map { it.second }.toTypedArray(),
            options.indexOfFirst { it.first == rule.outbound },
        ) { dialog, index ->
            val option = options[index]
            // rule and destination are shared by reference with the editor, so both are set before
            // the refresh reads them.
            rule.outbound = option.first
            destination.element = option.second
            bindStudioEditorRefresh(
                targetButton,
                fragment,
                destination,
                appButton,
                rule,
                save,
                saving,
                addresses,
            )
            dialog.dismiss()
        }
        .show()
}
