/*
 * Builds on ProfileSettingsActivity: the name moves through pbm, while the id list moves by hand
 * between the bean and the cache string. The proxies property parses that string on each read and
 * rewrites it on each write. Its setter also refreshes the adapter, so each add or remove shows at
 * once. ProxiesAdapter binds one row per id plus the add row, which opens ProfileSelectActivity
 * through selectProfile.
 */
package io.nekohasekai.sagernet.ui.profile

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.fmt.internal.ChainBean
import io.nekohasekai.sagernet.ktx.applyDefaultValues
import io.nekohasekai.sagernet.ui.ProfileSelectActivity
import moe.matsuri.nb4a.proxy.PreferenceBinding
import moe.matsuri.nb4a.proxy.PreferenceBinding.Type
import moe.matsuri.nb4a.proxy.PreferenceBindingManager

/**
 * Edits a chain: its name, and the profiles it goes through in order, kept in the cache as
 * comma-separated ids under "proxies". The last row adds a profile; tapping a profile removes it.
 */
class ChainSettingsActivity : ProfileSettingsActivity<ChainBean>(R.layout.layout_chain_settings) {

    private val pbm = PreferenceBindingManager().apply {
        add(PreferenceBinding(Type.Text, "name"))
    }

    /**
     * Pieces that are not numbers are dropped: "3,,x,7" reads as [3, 7], and an empty string reads
     * as an empty list.
     */
    private var proxies: List<Long>
        get() = DataStore.profileCacheStore.getString("proxies", "")!!.split(",").mapNotNull { it.toLongOrNull() }
        set(value) {
            DataStore.profileCacheStore.putString("proxies", value.joinToString(","))
            adapter.notifyDataSetChanged()
        }

    private val adapter = ProxiesAdapter()

    private val selectProfile = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) {
            // The chosen id goes to the end of the list; a result without the extra appends 0.
            proxies = proxies + it.data!!.getLongExtra(ProfileSelectActivity.EXTRA_PROFILE_ID, 0L)
        }
    }

    override fun createEntity() = ChainBean().applyDefaultValues()

    override fun init(bean: ChainBean) {
        pbm.writeToCacheAll(bean)
        // Written straight into the cache, skipping the setter and its adapter refresh.
        DataStore.profileCacheStore.putString("proxies", bean.proxies.joinToString(","))
    }

    override fun serialize(bean: ChainBean) {
        pbm.fromCacheAll(bean)
        // Reads the cache, so additions and removals made on screen reach the bean.
        bean.proxies = proxies
    }

    override fun PreferenceFragmentCompat.createPreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.chain_preferences)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<RecyclerView>(R.id.configuration_list).apply {
            layoutManager = LinearLayoutManager(this@ChainSettingsActivity)
            adapter = this@ChainSettingsActivity.adapter
        }
    }

    inner class ProxiesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * One row more than there are ids: with ids [5, 9] there are three rows, and position 2 is
         * the add row.
         */
        override fun getItemCount() = proxies.size + 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            layoutInflater.inflate(android.R.layout.simple_list_item_1, parent, false)
        ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val text = holder.itemView as TextView
            // Read once per bind, since each read of proxies parses the cache string again.
            val list = proxies
            if (position == list.size) {
                text.setText(R.string.add_profile)
                text.setOnClickListener {
                    selectProfile.launch(Intent(this@ChainSettingsActivity, ProfileSelectActivity::class.java))
                }
                return
            }
            // An id with no stored profile shows as "#" and the id, for example "#42".
            val name = ProfileManager.getProfile(list[position])?.displayName() ?: "#${list[position]}"
            text.text = name
            text.setOnClickListener {
                MaterialAlertDialogBuilder(this@ChainSettingsActivity)
                    .setTitle(name)
                    .setMessage(R.string.delete_confirm_prompt)
                    .setPositiveButton(R.string.yes) { _, _ ->
                        proxies = list.filterIndexed { index, _ -> index != position }
                    }
                    .setNegativeButton(R.string.no, null)
                    .show()
            }
        }
    }
}
