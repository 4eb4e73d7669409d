/*
 * Shows every group and its profiles as one flat list, rebuilt in the background on each add,
 * removal or group change, and filtered in memory by a search query. In select mode the toolbar
 * only closes the screen and a tap returns the profile id to the host; otherwise the toolbar
 * carries the add menu and rows select, edit, share or delete their profile. The fragment listens
 * to profile and group changes from onViewCreated to onDestroyView. Profile and traffic updates
 * change flatList on the main thread and rebind every row, and doPingAll runs parallel TCP pings
 * with a shared flag blocking overlap.
 */
package io.nekohasekai.sagernet.ui

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.aidl.TrafficData
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.databinding.LayoutGroupHeaderSimpleBinding
import io.nekohasekai.sagernet.databinding.LayoutGroupListBinding
import io.nekohasekai.sagernet.databinding.LayoutProfileBinding
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ktx.showAllowingStateLoss
import io.nekohasekai.sagernet.widget.QRCodeDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import moe.matsuri.nb4a.utils.toBytesString
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * The classic server list: every listed group as a header followed by its profiles. In select mode
 * (ProfileSelectActivity, SwitchActivity) a tap hands the profile id to the activity's
 * [SelectCallback] instead of selecting it.
 */
class ConfigurationFragment @JvmOverloads constructor(
    val select: Boolean = false,
    val selectedItem: ProxyEntity? = null,
    val titleRes: Int = 0,
) : ToolbarFragment(R.layout.layout_group_list),
    Toolbar.OnMenuItemClickListener,
    ProfileManager.Listener,
    GroupManager.Listener {

    /**
     * The row click in select mode casts the hosting activity to this.
     */
    interface SelectCallback {
        fun returnProfile(profileId: Long)
    }

    sealed class FlatItem {
        data class GroupHeader(val group: ProxyGroup) : FlatItem()
        data class ProfileItem(val entity: ProxyEntity) : FlatItem()
    }

    private lateinit var binding: LayoutGroupListBinding
    lateinit var adapter: FlatListAdapter
    private var searchQuery = ""
    /**
     * A picked file goes to the add menu's import only when the host is MainActivity; a cancelled
     * pick gives a null uri and does nothing.
     */
    private val importFile = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val main = activity as? MainActivity
        if (uri != null && main != null) processModernAddMenuImportUri(main, uri)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Select mode gets a close button and no menu; otherwise the add menu, with this fragment
        // as its click handler.
        if (select) {
            toolbar.setTitle(titleRes)
            toolbar.setNavigationIcon(R.drawable.ic_navigation_close)
            toolbar.setNavigationOnClickListener { requireActivity().finish() }
        } else {
            toolbar.setTitle(R.string.menu_configuration)
            toolbar.inflateMenu(R.menu.add_profile_menu)
            toolbar.setOnMenuItemClickListener(this)
        }
        binding = LayoutGroupListBinding.bind(view)
        // The shared layout's tab, pager and announcement views stay hidden; this screen uses only
        // the flat list.
        binding.groupTab.isVisible = false
        binding.groupPager.isVisible = false
        binding.announceCard.isVisible = false
        binding.emptyHintText.setText(R.string.profile_empty)
        binding.flatConfigurationList.layoutManager = LinearLayoutManager(requireContext())
        adapter = FlatListAdapter()
        binding.flatConfigurationList.adapter = adapter
        // Listeners are added once adapter exists, since their callbacks reach it through reload.
        ProfileManager.addListener(this)
        GroupManager.addListener(this)
        reload()
    }

    override fun onDestroyView() {
        ProfileManager.removeListener(this)
        GroupManager.removeListener(this)
        super.onDestroyView()
    }

    private fun reload() {
        // The list is rebuilt by adapter.reloadFlatItems on the default dispatcher, not on the
        // caller's thread.
        runOnDefaultDispatcher { adapter.reloadFlatItems() }
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Menu actions need MainActivity; under any other host the item counts as unhandled.
        val main = activity as? MainActivity ?: return false
        when (item.itemId) {
            R.id.action_search -> showSearch(item.title)
            // Profiles of the current group with status 0 or 1 are kept; if any others exist, they
            // go to the confirm step on the main thread, and with none nothing opens.
            R.id.action_connection_test_delete_unavailable -> runOnDefaultDispatcher {
                // Status 0 is untested and 1 is available; every other status counts as unavailable.
                val toClear = SagerDatabase.proxyDao.getByGroup(DataStore.currentGroupId())
                    .filter { it.status != 0 && it.status != 1 }
                if (toClear.isNotEmpty()) onMainDispatcher { confirmDeleteProfiles(main, toClear) }
            }
            else -> return dispatchModernHomeAddMenuItem(main, item) { importFile.launch("*/*") }
        }
        // Search and the delete action are always consumed; other items return what the add-menu
        // dispatcher reports.
        return true
    }

    private fun showSearch(title: CharSequence?) {
        val input = EditText(requireContext()).apply { setText(searchQuery) }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(title)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                searchQuery = input.text.toString().trim()
                // Assigning flatList to itself runs its setter, which refilters with the new query
                // and updates the empty hint.
                adapter.flatList = adapter.flatList
                adapter.notifyDataSetChanged()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** The row colours follow the theme, so every row is bound again. */
    fun onAppThemeChanged() {
        // A theme change may arrive before onViewCreated built the adapter; then there is nothing
        // to rebind.
        if (::adapter.isInitialized) adapter.notifyDataSetChanged()
    }

    /** TCP-pings every listed profile with DataStore.connectionTestConcurrent workers. */
    fun doPingAll() {
        val main = activity as? MainActivity ?: return
        // runningTest stops a second test while one runs; it is set here and cleared on the main
        // thread once all workers end.
        if (DataStore.runningTest) return
        DataStore.runningTest = true
        // Taken from the full list, not just the search results: profiles that can be TCP-pinged,
        // plus those of TYPE_CONFIG.
        val profiles = adapter.flatList.filterIsInstance<FlatItem.ProfileItem>().map { it.entity }
            .filter { it.requireBean().canTCPing() || it.type == ProxyEntity.TYPE_CONFIG }
        runOnDefaultDispatcher {
            val queue = ConcurrentLinkedQueue(profiles)
            val workers = ArrayList<Job>()
            // All workers share one concurrent queue; with connectionTestConcurrent at 5, five
            // workers run on the IO dispatcher, and at 0 none run and the flag clears at once.
            repeat(DataStore.connectionTestConcurrent) {
                workers.add(launch(Dispatchers.IO) { runTcpPingWorker(queue, false, main) })
            }
            workers.joinAll()
            onMainDispatcher { DataStore.runningTest = false }
        }
    }

    /**
     * Adds and removals, and every group change below, rebuild the whole list instead of patching
     * it.
     */
    override suspend fun onAdd(profile: ProxyEntity) = reload()

    /**
     * Only the matching profile's item is replaced; a profile not listed is ignored, and nothing
     * is touched once the view is gone.
     */
    override suspend fun onUpdated(profile: ProxyEntity, noTraffic: Boolean) = onMainDispatcher {
        if (view == null) return@onMainDispatcher
        val index = adapter.flatList.indexOfFirst { it is FlatItem.ProfileItem && it.entity.id == profile.id }
        if (index < 0) return@onMainDispatcher
        // A new list is assigned so the setter refilters shown; a change in place would leave
        // shown with the old item.
        adapter.flatList = adapter.flatList.toMutableList().also { it[index] = FlatItem.ProfileItem(profile) }
        adapter.notifyDataSetChanged()
    }

    /** The running traffic of the connected profile, shown on its row. */
    override suspend fun onUpdated(data: TrafficData) = onMainDispatcher {
        if (view == null) return@onMainDispatcher
        val entity = adapter.flatList.filterIsInstance<FlatItem.ProfileItem>()
            .firstOrNull { it.entity.id == data.id }?.entity ?: return@onMainDispatcher
        // The entity is edited in place: shown holds the same object, so the rebind shows the new
        // counts without refiltering.
        entity.tx = data.tx
        entity.rx = data.rx
        adapter.notifyDataSetChanged()
    }

    override suspend fun onRemoved(groupId: Long, profileId: Long) = reload()

    override suspend fun groupAdd(group: ProxyGroup) = reload()

    override suspend fun groupUpdated(group: ProxyGroup) = reload()

    override suspend fun groupUpdated(groupId: Long) = reload()

    override suspend fun groupRemoved(groupId: Long) = reload()

    inner class FlatListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        // The full list; shown, derived from it by this setter, drives counts and binds, so
        // changes must assign a new list rather than mutate this one.
        var flatList: List<FlatItem> = emptyList()
            set(value) {
                field = value
                shown = filtered()
                // The empty hint is left alone while the fragment has no view.
                if (view != null) binding.emptyHintCard.isVisible = shown.isEmpty()
            }
        private var shown: List<FlatItem> = emptyList()

        /** The search keeps the matching profiles and the headers of their groups. */
        private fun filtered(): List<FlatItem> {
            if (searchQuery.isEmpty()) return flatList
            val matches = flatList.filter {
                it is FlatItem.ProfileItem && it.entity.displayName().contains(searchQuery, true)
            }
            val groupIds = matches.map { (it as FlatItem.ProfileItem).entity.groupId }.toSet()
            // List order is kept: a query matching one profile in group 3 keeps group 3's header
            // and that profile and drops every other row.
            return flatList.filter { it in matches || (it is FlatItem.GroupHeader && it.group.id in groupIds) }
        }

        override fun getItemCount() = shown.size

        // 0 for headers and 1 for profiles, the values onCreateViewHolder picks the layout by.
        override fun getItemViewType(position: Int) = if (shown[position] is FlatItem.GroupHeader) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == 0) {
                GroupHeaderHolder(LayoutGroupHeaderSimpleBinding.inflate(inflater, parent, false))
            } else {
                FlatProfileHolder(LayoutProfileBinding.inflate(inflater, parent, false))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val item = shown[position]) {
                is FlatItem.GroupHeader -> (holder as GroupHeaderHolder).bind(item.group)
                is FlatItem.ProfileItem -> (holder as FlatProfileHolder).bind(item.entity)
            }
        }
    }

    /** A tap makes the group the current one, which the list menu's group actions work on. */
    inner class GroupHeaderHolder(header: LayoutGroupHeaderSimpleBinding) : RecyclerView.ViewHolder(header.root) {
        private val title = header.groupHeaderTitle

        fun bind(group: ProxyGroup) {
            title.text = group.displayName()
            // No header is bold in select mode; otherwise the current group's title is.
            val current = !select && DataStore.selectedGroup == group.id
            title.setTypeface(null, if (current) Typeface.BOLD else Typeface.NORMAL)
            title.setOnClickListener {
                DataStore.selectedGroup = group.id
                // Rebinds every row so the bold moves to the tapped group.
                adapter.notifyDataSetChanged()
            }
        }
    }

    inner class FlatProfileHolder(private val row: LayoutProfileBinding) : RecyclerView.ViewHolder(row.root) {
        val selectedView: View = row.selectedView

        fun bind(entity: ProxyEntity) {
            val ctx = itemView.context
            row.profileName.text = entity.displayName()
            row.profileType.text = entity.displayType()
            row.profileAddress.text = entity.displayAddress()
            // Status 0 shows nothing, 1 the ping, any other the stored error text, or an empty
            // one.
            row.profileStatus.text = when (entity.status) {
                0 -> ""
                1 -> ctx.getString(R.string.connection_test_available, entity.ping)
                else -> ctx.getString(R.string.connection_test_error, entity.error.orEmpty())
            }
            row.trafficText.text = ctx.getString(
                R.string.modern_profile_traffic_hint, entity.tx.toBytesString(), entity.rx.toBytesString()
            )
            // The marker follows selectedItem in select mode, otherwise the selected proxy in
            // DataStore.
            selectedView.isVisible = entity.id == (if (select) selectedItem?.id else DataStore.selectedProxy)
            // The per-row ping controls are always hidden in this list.
            row.profileStatusProgress.isVisible = false
            row.profilePingOne.isVisible = false
            row.shareLayer.isVisible = !select
            row.edit.isVisible = !select
            row.remove.isVisible = !select
            itemView.setOnClickListener {
                // In select mode the id goes back to the host and nothing is selected here;
                // otherwise selection runs in the background.
                if (select) {
                    (requireActivity() as SelectCallback).returnProfile(entity.id)
                } else {
                    runOnDefaultDispatcher { selectProfileAndPost(entity) }
                }
            }
            row.edit.setOnClickListener {
                val group = SagerDatabase.groupDao.getById(entity.groupId)
                // The group is looked up so settingIntent learns whether it is of type 1.
                startActivity(entity.settingIntent(ctx, group?.type == 1))
            }
            row.remove.setOnClickListener {
                (activity as? MainActivity)?.let { confirmDeleteProfiles(it, listOf(entity)) }
            }
            row.shareLayer.setOnClickListener {
                // Shares the profile: its link goes to the clipboard and shows as a QR code.
                val link = entity.toStdLink()
                // The snackbar needs a successful copy and a MainActivity host; the QR dialog
                // opens either way.
                if (SagerNet.trySetPrimaryClip(link)) (activity as? MainActivity)?.snackbar(R.string.copy_success)?.show()
                // Added with state loss allowed, so the tap still works after the fragment's state
                // is saved.
                QRCodeDialog(link, entity.displayName()).showAllowingStateLoss(parentFragmentManager)
            }
        }
    }
}
