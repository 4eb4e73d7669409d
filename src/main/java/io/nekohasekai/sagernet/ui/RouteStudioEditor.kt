/*
 * Builds the form for adding or editing a routing rule from a name, a free-text address box, an
 * app selection and a direction. On save, it splits the typed addresses into IP and domain lists.
 * openStudioEditor puts bindStudioEditor inside a scrollable Material dialog. bindStudioEditor
 * works on a copied rule and shares two Ref holders with the pickers and the save step: the
 * direction label and the saving flag. Every change to them ends in bindStudioEditorRefresh, which
 * redraws the buttons. supportsStudioEditor tells whether a stored rule uses only fields this form
 * can show.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.RuleEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.isIpAddress
import io.nekohasekai.sagernet.ktx.isIpAddressV6
import java.net.IDN
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Built-in rule name that is kept as is when the name field is left empty.
private const val ANTI_TRACKING_RULE_NAME = "\u041e\u0431\u0445\u043e\u0434 VPN \u0434\u043b\u044f \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0439 \u0420\u0424 (anti-tracking)"

/**
 * A null entity gives the add form, otherwise the rule is edited. The dialog is created before
 * binding so that the onSaved callback can dismiss it.
 */
fun openStudioEditor(fragment: RouteFragment, entity: RuleEntity? = null) {
    val context = fragment.requireContext()
    val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    val dialogBuilder = routeStudioDialog(context)
        .setTitle(if (entity == null) R.string.route_studio_add else R.string.route_studio_edit)
        .setView(ScrollView(context).also { it.addView(root) })
        .setNegativeButton(android.R.string.cancel, null)
    val dialog = dialogBuilder.create()

    bindStudioEditor(fragment, root, entity) { dialog.dismiss() }

    dialog.show()
}

fun routeStudioDialog(context: Context): MaterialAlertDialogBuilder = MaterialAlertDialogBuilder(context)
    .setBackground(ContextCompat.getDrawable(context, R.drawable.bg_incy_card))

fun bindStudioEditor(
    fragment: RouteFragment,
    root: LinearLayout,
    entity: RuleEntity? = null,
    onSaved: () -> Unit = {},
) {
    val context = fragment.requireContext()
    // Edits go to a copy, so the passed entity is only read. A new rule starts enabled with
    // outbound -1, which the label mapping below shows as bypass.
    val editing = entity?.copy() ?: RuleEntity(enabled = true, outbound = -1L)
    val name = EditText(context).apply {
        setSingleLine()
        setHint(R.string.route_studio_name)
        textSize = 16f
        background = null
        minHeight = dp(fragment, 46)
        setPadding(dp(fragment, 14), 0, dp(fragment, 14), 0)
        // The built-in name shows as an empty field; the save step puts it back when the field is
        // left blank.
        setText(editing.name.takeUnless { it == ANTI_TRACKING_RULE_NAME } ?: "")
    }
    val addresses = EditText(context).apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        setHint(R.string.route_studio_addresses)
        textSize = 16f
        background = null
        minHeight = dp(fragment, 62)
        gravity = Gravity.TOP
        setPadding(dp(fragment, 14), dp(fragment, 11), dp(fragment, 14), dp(fragment, 11))
        // Domains and IPs share one box here, and the save step splits them apart again.
        setText(listOf(editing.domains, editing.ip).filter { it.isNotBlank() }.joinToString("\n"))
    }
    val selectApps = studioActionRow(context, fragment)
    val selectDirection = studioActionRow(context, fragment)
    val save = MaterialButton(context, null).apply {
        setText(if (entity == null) R.string.route_studio_add else R.string.apply)
        setAllCaps(false)
        cornerRadius = dp(fragment, 13)
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply {
            setMargins(dp(fragment, 12), dp(fragment, 7), dp(fragment, 12), dp(fragment, 10))
        }
    }
    // -1, 0 and -2 are fixed directions; a positive outbound is a server id whose label is loaded
    // below, so it starts as the generic prompt.
    // Held in refs, so the pickers and the save can change the label and clear the saving flag.
    val directionLabel = Ref.ObjectRef<String>()
    directionLabel.element = when (editing.outbound) {
        -1L -> fragment.getString(R.string.route_bypass)
        0L -> fragment.getString(R.string.route_proxy)
        -2L -> fragment.getString(R.string.route_block)
        else -> fragment.getString(R.string.route_studio_choose_direction)
    }
    val saving = Ref.BooleanRef()
    fun refresh() = bindStudioEditorRefresh(
        selectDirection, fragment, directionLabel, selectApps, editing, save, saving, addresses,
    )
    // The buttons get their first labels before any listener can fire.
    refresh()
    addresses.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(
            s: CharSequence?,
            start: Int,
            count: Int,
            after: Int,
        ) = Unit

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) = refresh()
    })
    // The server lookup runs on the IO dispatcher. A server that no longer exists is shown with
    // the missing-server text.
    if (editing.outbound > 0L) fragment.viewLifecycleOwner.lifecycleScope.launch {
        val outboundId = editing.outbound
        val label = withContext(Dispatchers.IO) { outboundLabel(outboundId) }
        // Skip a stale label if another direction was chosen meanwhile.
        if (editing.outbound == outboundId) {
            directionLabel.element = label ?: fragment.getString(R.string.route_studio_missing_server)
            refresh()
        }
    }
    selectApps.setOnClickListener {
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            showAppPicker(editing, context, fragment, selectDirection, directionLabel, selectApps, save, saving, addresses)
        }
    }
    selectDirection.setOnClickListener {
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            chooseRouteDirection(context, fragment, editing, directionLabel, selectDirection, selectApps, save, saving, addresses)
        }
    }
    // Indices 1 to 3 get a thin divider above them. This puts separators between name, addresses,
    // apps and direction, but none above the name or the save button.
    listOf(name, addresses, selectApps, selectDirection, save).forEachIndexed { index, view ->
        if (index in 1..3) root.addView(View(context).apply {
            setBackgroundColor(ContextCompat.getColor(context, R.color.popup_menu_stroke))
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(fragment, 1),
        ).apply {
            marginStart = dp(fragment, 14)
            marginEnd = dp(fragment, 14)
        })
        root.addView(view)
    }
    save.setOnClickListener {
        val tokens = addresses.text.toString().split(addressSeparators).filter { it.isNotBlank() }
            .distinct()
        val ips = tokens.filter { it.isStudioIp() }
        val domains = tokens.filterNot { it.isStudioIp() }
        val invalid = domains.firstOrNull { !it.isStudioDomain() }
        // Save stops on the first token that is neither an IP nor a valid domain. It also stops
        // when there are no addresses and no apps. In both cases the error is shown on the address
        // field.
        if (invalid != null || (tokens.isEmpty() && editing.packages.isEmpty())) {
            addresses.error = if (invalid == null) fragment.getString(R.string.route_studio_empty)
            else fragment.getString(R.string.route_studio_invalid_address, invalid)
            return@setOnClickListener
        }
        val typedName = name.text.toString().trim()
        // A typed name wins. Otherwise the built-in name is kept, and failing that the first
        // address or the app picker text is used.
        editing.name = when {
            typedName.isNotBlank() -> typedName
            entity?.name == ANTI_TRACKING_RULE_NAME -> entity.name
            else -> tokens.firstOrNull() ?: fragment.getString(R.string.route_studio_app_picker)
        }
        // Tokens without a colon become domain: entries, with the wildcard and trailing dot
        // removed and the rest converted to lowercase ASCII. For example, "*.Bücher.de." becomes
        // domain:xn--bcher-kva.de. Prefixed forms such as geosite: or full: are kept unchanged.
        editing.domains = domains.joinToString("\n") { token ->
            if (':' !in token) {
                "domain:" + IDN.toASCII(token.removePrefix("*.").trimEnd('.'))
                    .lowercase(Locale.ROOT)
            } else token
        }
        editing.ip = ips.joinToString("\n")
        // The saved rule always matches on any of its conditions, which is the case
        // supportsStudioEditor accepts for rules that have both apps and addresses.
        editing.matchAny = true
        // The flag is set and redrawn before the coroutine starts, so the disabled button blocks a
        // second tap.
        saving.element = true
        refresh()
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            saveRouteStudio(entity, name, addresses, editing, directionLabel, fragment, onSaved, saving, selectDirection, selectApps, save)
        }
    }
}

/**
 * Redraws the direction and apps buttons. Save needs at least one address or one app, and stays
 * disabled while a save is running so it cannot be sent twice.
 */
internal fun bindStudioEditorRefresh(
    targetButton: MaterialButton,
    fragment: RouteFragment,
    destination: Ref.ObjectRef<*>,
    appButton: MaterialButton,
    rule: RuleEntity,
    save: MaterialButton,
    saving: Ref.BooleanRef,
    addresses: EditText?,
) {
    targetButton.text = fragment.getString(R.string.route_studio_direction, destination.element)
    appButton.text = fragment.getString(R.string.route_studio_apps, rule.packages.size)
    // With a null addresses field, only the selected apps can enable save.
    save.isEnabled = !saving.element && (addresses?.text?.isNotBlank() == true || rule.packages.isNotEmpty())
}

/** The display name of the server a rule routes to, or null when it no longer exists. */
internal fun outboundLabel(id: Long): String? = SagerDatabase.proxyDao.getById(id)?.displayName()

/**
 * Exposes the private dp conversion to other files in this module.
 */
internal fun bindStudioEditorDp(fragment: Fragment, value: Int) = dp(fragment, value)

/**
 * A borderless, left-aligned button used as a tappable row for the app and direction pickers.
 */
private fun studioActionRow(context: Context, fragment: Fragment) = MaterialButton(
    context,
    null,
    android.R.attr.borderlessButtonStyle,
).apply {
    minHeight = dp(fragment, 48)
    gravity = Gravity.CENTER_VERTICAL or Gravity.START
    setAllCaps(false)
    textSize = 15f
    setPadding(dp(fragment, 14), 0, dp(fragment, 14), 0)
}

/**
 * Adding 0.5 before truncating rounds to the nearest pixel. For example, 46 dp at density 2.75
 * gives 126.5 + 0.5, which becomes 127 px.
 */
private fun dp(fragment: Fragment, value: Int) =
    (value * fragment.resources.displayMetrics.density + 0.5f).toInt()

private val addressSeparators = Regex("[\\s,;]+")
/**
 * One label is 1 to 63 lowercase letters, digits or hyphens, and it must start and end with a
 * letter or digit.
 */
private val domainLabel = Regex("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?")

/**
 * Prefixed tokens only need something after the colon. A plain name is converted to ASCII and must
 * be at most 253 characters long, with every dot-separated label matching domainLabel. Any
 * exception from the IDN conversion counts as invalid.
 */
private fun String.isStudioDomain() = runCatching {
    val safe = when {
        startsWith("geosite:") -> substringAfter(':').isNotBlank()
        startsWith("domain:") || startsWith("full:") ||
                startsWith("keyword:") || startsWith("regexp:") -> substringAfter(':').isNotBlank()
        else -> IDN.toASCII(removePrefix("*.").trimEnd('.')).lowercase(Locale.ROOT)
            .let { ascii -> ascii.length <= 253 && ascii.split('.').all(domainLabel::matches) }
    }
    safe
}.getOrDefault(false)

private fun String.isStudioIp(): Boolean {
    // "geoip:" needs at least one character after it to count as an IP entry.
    if (startsWith("geoip:") && length > 6) return true
    val address = substringBefore("/")
    if (!address.isIpAddress()) return false
    // A bare address without a slash is accepted as it is.
    if ('/' !in this) return true
    val maxPrefix = if (address.isIpAddressV6()) 128 else 32
    return substringAfter("/", this).toIntOrNull()?.let { it in 0..maxPrefix } == true
}

/**
 * Only rules whose port, source, network, protocol and config fields are all blank can open here.
 * A rule that has both apps and addresses must also use matchAny, since this form always saves
 * with matchAny set.
 */
fun RuleEntity.supportsStudioEditor() = config.isBlank() && port.isBlank() &&
        sourcePort.isBlank() && network.isBlank() && source.isBlank() && protocol.isBlank() &&
        (matchAny || packages.isEmpty() || (domains.isBlank() && ip.isBlank()))
