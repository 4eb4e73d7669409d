/*
 * Edits one routing rule through a preference screen backed by the rule object itself. onCreate
 * loads the rule by its "id" extra, and all proxy profiles, on the default dispatcher. Back on the
 * main thread it stores the rule and adds RuleFragment with the profile list; a missing rule
 * closes the screen. The fragment's PreferenceDataStore reads and writes the rule's fields
 * directly, so edits change only the in-memory rule. A menu tap passes that rule to
 * ProfileManager.updateRule and finishes, while closing with the navigation icon stores nothing.
 */
package io.nekohasekai.sagernet.ui

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.PreferenceDataStore
import androidx.preference.PreferenceFragmentCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.RuleEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher

/**
 * The full rule editor, for rules the route studio can't show (ports, networks, sources,
 * protocols). Opened with the rule's "id"; Apply stores it through ProfileManager.
 */
class RouteSettingsActivity : ThemedActivity(R.layout.layout_config_settings) {

    /**
     * Set only after the database load. Until then it is uninitialized, so the menu click and the
     * fragment both check isInitialized first.
     */
    lateinit var rule: RuleEntity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.route_studio_edit)
        toolbar.setNavigationIcon(R.drawable.ic_navigation_close)
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.inflateMenu(R.menu.profile_config_menu)
        toolbar.setOnMenuItemClickListener {
            // Before the rule has loaded a tap does nothing. Afterwards the update runs off the
            // main thread, and the screen closes once it returns.
            if (::rule.isInitialized) runOnDefaultDispatcher {
                ProfileManager.updateRule(rule)
                onMainDispatcher { finish() }
            }
            true
        }
        // A missing extra gives 0L.
        val id = intent.getLongExtra("id", 0L)
        runOnDefaultDispatcher {
            // Found by scanning all rules for the matching id.
            val found = SagerDatabase.rulesDao.allRules().firstOrNull { it.id == id }
            val profiles = SagerDatabase.proxyDao.getAll()
            onMainDispatcher {
                // finish returns Unit, so this closes the screen and skips the rest of the block.
                if (found == null) return@onMainDispatcher finish()
                rule = found
                supportFragmentManager.beginTransaction()
                    .replace(R.id.settings, RuleFragment().also { it.profiles = profiles.map { p -> p.id to p.displayName() } })
                    .commitAllowingStateLoss()
            }
        }
    }

    /** The rule's fields as preferences, read from and written to [rule]. */
    class RuleFragment : PreferenceFragmentCompat() {

        /**
         * Set by the activity before the fragment is committed, as (profile id, display name)
         * pairs for the outbound list.
         */
        var profiles: List<Pair<Long, String>> = emptyList()

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // A fragment restored before its host has reloaded the rule builds no preferences.
            val host = activity as? RouteSettingsActivity ?: return
            if (!host::rule.isInitialized) return
            val rule = host.rule
            preferenceManager.preferenceDataStore = object : PreferenceDataStore() {
                // Only the string accessors are overridden, since every preference on this screen
                // is an EditTextPreference or a ListPreference, and both keep strings. Packages
                // are shown one per line.
                override fun getString(key: String, defValue: String?): String? = when (key) {
                    "name" -> rule.name
                    "domains" -> rule.domains
                    "ip" -> rule.ip
                    "port" -> rule.port
                    "sourcePort" -> rule.sourcePort
                    "network" -> rule.network
                    "source" -> rule.source
                    "protocol" -> rule.protocol
                    "packages" -> rule.packages.joinToString("\n")
                    "outbound" -> rule.outbound.toString()
                    else -> defValue
                }

                override fun putString(key: String, value: String?) {
                    // A null value is stored as empty text. Package lines are trimmed, blank ones
                    // dropped and duplicates merged by the set; for example " a\n\nb\na" becomes
                    // {a, b}. A non-numeric outbound keeps the old value.
                    val text = value.orEmpty()
                    when (key) {
                        "name" -> rule.name = text
                        "domains" -> rule.domains = text
                        "ip" -> rule.ip = text
                        "port" -> rule.port = text
                        "sourcePort" -> rule.sourcePort = text
                        "network" -> rule.network = text
                        "source" -> rule.source = text
                        "protocol" -> rule.protocol = text
                        "packages" -> rule.packages = text.lines().map { it.trim() }.filter { it.isNotBlank() }.toSet()
                        "outbound" -> rule.outbound = text.toLongOrNull() ?: rule.outbound
                    }
                }
            }
            // The screen is built in code. It has one EditTextPreference per text field, with keys
            // matching the data store's cases. The data store is set above, so each preference
            // reads its value from the rule when it is attached.
            val screen = preferenceManager.createPreferenceScreen(requireContext())
            listOf(
                "name" to R.string.route_studio_name,
                "domains" to R.string.route_domains,
                "ip" to R.string.route_ip,
                "port" to R.string.route_port,
                "sourcePort" to R.string.route_source_port,
                "network" to R.string.route_network,
                "source" to R.string.route_source,
                "protocol" to R.string.route_protocol,
                "packages" to R.string.route_packages,
            ).forEach { (key, title) ->
                screen.addPreference(EditTextPreference(requireContext()).apply {
                    this.key = key
                    setTitle(title)
                    dialogTitle = getString(title)
                    // The summary shows the current value.
                    summaryProvider = EditTextPreference.SimpleSummaryProvider.getInstance()
                })
            }
            // Fixed directions come first, -1 bypass, 0 proxy and -2 block, followed by each
            // profile under its id. The list stores the chosen id as a string, which putString
            // parses back to a Long; for example picking block writes "-2", so outbound becomes
            // -2.
            val outbounds = listOf(
                -1L to getString(R.string.route_bypass),
                0L to getString(R.string.route_proxy),
                -2L to getString(R.string.route_block),
            ) + profiles
            screen.addPreference(ListPreference(requireContext()).apply {
                key = "outbound"
                setTitle(R.string.route_studio_choose_direction)
                dialogTitle = getString(R.string.route_studio_choose_direction)
                entries = outbounds.map { it.second }.toTypedArray()
                entryValues = outbounds.map { it.first.toString() }.toTypedArray()
                summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            })
            preferenceScreen = screen
        }
    }
}
