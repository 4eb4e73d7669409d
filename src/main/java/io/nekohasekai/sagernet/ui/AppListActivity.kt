/*
 * Shows installed apps with a checkbox each and keeps the chosen package names in selected,
 * writing the whole set back to the configuration store after every toggle. onCreate reads the
 * stored list first, then loads and sorts the apps off the main thread and hands them to the
 * adapter on the main thread. The adapter's filter narrows that list by search text and the
 * system-apps chip; each row's checkbox edits selected.
 */
package io.nekohasekai.sagernet.ui

import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.databinding.LayoutAppListBinding
import io.nekohasekai.sagernet.databinding.LayoutAppsItemBinding
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.utils.PackageCache
import java.util.Locale

/**
 * Chooses apps by package name. The choice is stored at once, one package a line, under the
 * "storageKey" extra of the configuration store ("individual", the per-app proxy list, by
 * default); "screenTitle" names the screen.
 */
class AppListActivity : ThemedActivity() {

    class AppEntry(val packageName: String, val label: String, val info: ApplicationInfo)

    lateinit var binding: LayoutAppListBinding
    private lateinit var storageKey: String
    /**
     * Keeps the stored order and drops duplicate lines; a newly checked package goes to the end of
     * the saved list.
     */
    private val selected = LinkedHashSet<String>()
    private var apps: List<AppEntry> = emptyList()
    private val adapter = AppsAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutAppListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        storageKey = intent.getStringExtra("storageKey") ?: "individual"
        binding.toolbar.title = intent.getStringExtra("screenTitle") ?: getString(R.string.proxied_apps)
        binding.toolbar.setNavigationIcon(R.drawable.ic_navigation_close)
        binding.toolbar.setNavigationOnClickListener { finish() }
        // Blank lines and edge spaces are dropped, so "a.b\n\n c.d " gives a.b and c.d; a missing
        // key gives an empty set.
        selected += DataStore.configurationStore.getString(storageKey).orEmpty()
            .lines().map { it.trim() }.filter { it.isNotBlank() }
        binding.search.setHint(R.string.route_studio_search_apps)
        binding.search.doAfterTextChanged { adapter.filter() }
        binding.showSystemApps.setText(R.string.show_system_apps)
        binding.showSystemApps.isCheckable = true
        binding.showSystemApps.setOnCheckedChangeListener { _, _ -> adapter.filter() }
        binding.appPlaceholder.emptyMessage.setText(R.string.app_list_empty)
        binding.appPlaceholder.openSettings.isVisible = false
        binding.appPlaceholder.root.isVisible = false
        binding.list.layoutManager = LinearLayoutManager(this)
        binding.list.adapter = adapter
        runOnDefaultDispatcher {
            // installedApps is read only after the cache has finished loading.
            PackageCache.awaitLoadSync()
            val loaded = PackageCache.installedApps.values
                .filter { it.packageName != packageName }
                .map { AppEntry(it.packageName, it.loadLabel(packageManager).toString(), it) }
                .sortedWith(compareBy({ it.packageName !in selected }, { it.label.lowercase(Locale.ROOT) }))
            onMainDispatcher {
                // apps is assigned on the main thread, where filter reads it.
                apps = loaded
                binding.loading.isVisible = false
                adapter.filter()
            }
        }
    }

    private fun save() {
        // Rewrites the whole list, joined by newlines, on each toggle; an empty selection stores
        // an empty string.
        DataStore.configurationStore.putString(storageKey, selected.joinToString("\n"))
    }

    inner class AppsAdapter : RecyclerView.Adapter<AppHolder>() {

        var shown: List<AppEntry> = emptyList()

        /** Shows the apps matching the search text, system apps only when the chip is checked. */
        fun filter() {
            // An empty query matches every app; matching ignores case on both label and package
            // name.
            val query = binding.search.text?.toString().orEmpty().trim()
            val system = binding.showSystemApps.isChecked
            // A chosen system app stays listed with the chip off, so it can still be unchecked.
            shown = apps.filter {
                (system || it.info.flags and ApplicationInfo.FLAG_SYSTEM == 0 || it.packageName in selected) &&
                    (it.label.contains(query, true) || it.packageName.contains(query, true))
            }
            // While loading, apps is empty but the placeholder stays hidden behind the loading
            // view.
            binding.appPlaceholder.root.isVisible = shown.isEmpty() && !binding.loading.isVisible
            notifyDataSetChanged()
        }

        override fun getItemCount() = shown.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            AppHolder(LayoutAppsItemBinding.inflate(layoutInflater, parent, false))

        override fun onBindViewHolder(holder: AppHolder, position: Int) = holder.bind(shown[position])
    }

    inner class AppHolder(val item: LayoutAppsItemBinding) : RecyclerView.ViewHolder(item.root) {
        fun bind(app: AppEntry) {
            item.itemicon.setImageDrawable(app.info.loadIcon(packageManager))
            item.title.text = app.label
            item.desc.text = app.packageName
            // Cleared first, or setting isChecked on a recycled row would fire the previous app's
            // listener and change its selection.
            item.itemcheck.setOnCheckedChangeListener(null)
            item.itemcheck.isChecked = app.packageName in selected
            item.itemcheck.setOnCheckedChangeListener { _, checked ->
                if (checked) selected += app.packageName else selected -= app.packageName
                save()
            }
            // A tap anywhere on the row toggles the box, which goes through the listener above.
            item.root.setOnClickListener { item.itemcheck.toggle() }
        }
    }
}
