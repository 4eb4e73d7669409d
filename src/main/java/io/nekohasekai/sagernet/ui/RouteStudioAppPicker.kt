/*
 * Builds and shows a dialog for choosing the package names a routing rule applies to, with a
 * search field, a progress spinner and a checkable list. Row taps toggle entries in a mutable copy
 * of the rule's packages, and OK writes that copy back to the rule and calls
 * bindStudioEditorRefresh. The dialog appears before any apps are known. Candidates are then built
 * from PackageCache on the IO dispatcher, and the list is refiltered once they arrive.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import androidx.core.widget.doAfterTextChanged
import com.google.android.material.button.MaterialButton
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.RuleEntity
import io.nekohasekai.sagernet.utils.PackageCache
import kotlin.jvm.internal.Ref
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun showAppPicker(
    rule: RuleEntity,
    context: Context,
    fragment: RouteFragment,
    targetButton: MaterialButton,
    destination: Ref.ObjectRef<*>,
    appButton: MaterialButton,
    save: MaterialButton,
    saving: Ref.BooleanRef,
    addresses: EditText?,
) {
    // Stays empty until the background load finishes, so the first filter("") shows no rows;
    // filter reads this var on each call and so sees the loaded list later.
    var candidates: List<Pair<String, String>> = emptyList()
    // A working copy, so rule.packages is untouched until OK and Cancel discards every toggle.
    val selected = rule.packages.toMutableSet()
    val search = EditText(context).apply {
        isSingleLine = true
        hint = context.getString(R.string.route_studio_search_apps)
        textSize = 15f
        minHeight = bindStudioEditorDp(fragment, 44)
        background = GradientDrawable().apply {
            cornerRadius = bindStudioEditorDp(fragment, 12).toFloat()
            setColor(context.getColor(R.color.incy_switch_track_off))
        }
        setPadding(bindStudioEditorDp(fragment, 14), 0, bindStudioEditorDp(fragment, 14), 0)
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, bindStudioEditorDp(fragment, 44)
        ).apply {
            setMargins(bindStudioEditorDp(fragment, 16), bindStudioEditorDp(fragment, 2),
                bindStudioEditorDp(fragment, 16), bindStudioEditorDp(fragment, 8))
        }
    }
    val list = ListView(context)
    val progress = ProgressBar(context).apply {
        layoutParams = LinearLayout.LayoutParams(
            bindStudioEditorDp(fragment, 28), bindStudioEditorDp(fragment, 28)
        ).apply { gravity = Gravity.CENTER_HORIZONTAL }
    }
    val adapter = AppPickerAdapter(context, selected, fragment)
    list.adapter = adapter
    // Clears the adapter and refills it with candidates whose package name (first) or label
    // (second) contains the query, ignoring case.
    fun filter(query: String) {
        adapter.clear()
        adapter.addAll(candidates.filter {
            it.first.contains(query, true) || it.second.contains(query, true)
        })
    }
    filter("")

    search.doAfterTextChanged {
        filter(it.toString())
    }
    list.setOnItemClickListener { _, view, position, _ ->
        val packageName = requireNotNull(adapter.getItem(position)).first
        // add returns false when the package is already present, so this one line toggles it:
        // tapping a checked package removes it.
        if (!selected.add(packageName)) selected.remove(packageName)
        (view as CheckedTextView).isChecked = packageName in selected
    }

    val container = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(search)
        addView(progress)
        // Sizes the list from the screen height and clamps it. For example, 600dp gives 390, which
        // is capped to 340, and 300dp gives 90, which is raised to 140.
        val listHeight = (resources.configuration.screenHeightDp - 210).coerceIn(140, 340)
        addView(list, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, bindStudioEditorDp(fragment, listHeight)
        ))
    }
    val dialog = routeStudioDialog(context)
        .setTitle(R.string.route_studio_app_picker)
        .setView(container)
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(android.R.string.ok) { _, _ ->
            rule.packages = selected.toSet()
            bindStudioEditorRefresh(targetButton, fragment, destination, appButton, rule, save, saving, addresses)
        }
        .show()

    try {
        candidates = withContext(Dispatchers.IO) {
            PackageCache.awaitLoadSync()
            // A package counts as installed only when it is a key in both PackageCache maps.
            val installed = (PackageCache.installedPackages.keys intersect PackageCache.installedApps.keys)
            // Installed apps plus packages already in the rule, without this app and the system package
            (installed + rule.packages)
                .filter { it != context.packageName && it != "android" }
                .map { packageName ->
                    packageName to (PackageCache.installedApps[packageName]
                        ?.loadLabel(context.packageManager)?.toString() ?: packageName)
                }
                .sortedBy { it.second.lowercase(Locale.ROOT) }
        }
        // Applies the current query, trimmed, to the fresh candidates, but only while the dialog
        // is still open.
        if (dialog.isShowing) filter(search.text.toString().trim())
    } finally {
        // Runs in finally, so the spinner is hidden even when loading throws or the coroutine is
        // cancelled.
        progress.visibility = View.GONE
    }
}
