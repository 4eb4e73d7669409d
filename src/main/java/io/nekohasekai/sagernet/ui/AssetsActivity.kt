/*
 * Lists the two rule files with size and date, read from disk at each bind. A row's import button
 * records which file it is for and opens the content picker; onAssetPicked copies the picked
 * content to a temp file beside it off the main thread and renames it over the target, then
 * rebinds. While a copy runs, busy shows progress on that row and disables every import button.
 */
package io.nekohasekai.sagernet.ui

import android.net.Uri
import android.os.Bundle
import android.text.format.DateFormat
import android.text.format.Formatter
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.databinding.LayoutAssetItemBinding
import io.nekohasekai.sagernet.databinding.LayoutAssetsBinding
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import java.io.File
import java.util.Date

/**
 * The geo rule files the core reads (geoip.dat, geosite.dat): their size and date, and an import
 * that replaces one with a file the user picks.
 */
class AssetsActivity : ThemedActivity() {

    lateinit var binding: LayoutAssetsBinding
    lateinit var adapter: AssetAdapter

    /** The asset the running file pick replaces. */
    private var pendingAsset: String? = null

    /**
     * Registered as a field so it exists before the activity starts, as the activity result API
     * requires.
     */
    private val pickAsset = registerForActivityResult(ActivityResultContracts.GetContent()) { onAssetPicked(it) }

    /** Where the core looks for the rule files. */
    val assetsDir: File get() = getExternalFilesDir(null) ?: filesDir

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutAssetsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        adapter = AssetAdapter()
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter
        binding.refreshLayout.setOnRefreshListener {
            adapter.refreshAssets()
            // Refresh only rebinds, which rereads the files, so the spinner stops at once.
            binding.refreshLayout.isRefreshing = false
        }
    }

    fun onAssetPicked(uri: Uri?) {
        val name = pendingAsset ?: return
        // Cleared before the uri check, so a cancelled pick leaves nothing pending; a result with
        // nothing pending is ignored.
        pendingAsset = null
        if (uri == null) return
        adapter.busy = name
        adapter.refreshAssets()
        runOnDefaultDispatcher {
            val ok = runCatching {
                assetsDir.mkdirs()
                val target = File(assetsDir, name)
                // The copy goes to "<name>.tmp" first, so a failed copy leaves the current file as
                // it was.
                val temp = File(assetsDir, "$name.tmp")
                contentResolver.openInputStream(uri)!!.use { input ->
                    temp.outputStream().use { input.copyTo(it) }
                }
                // renameTo reports failure by returning false, so it is made an exception here;
                // any exception, a null stream included, makes ok false.
                if (!temp.renameTo(target)) error("rename")
            }.isSuccess
            onMainDispatcher {
                adapter.busy = null
                adapter.refreshAssets()
                // busy is cleared either way, so the buttons come back after a failure too.
                if (!ok) snackbar(R.string.action_import_err).show()
            }
        }
    }

    inner class AssetAdapter : RecyclerView.Adapter<AssetHolder>() {

        val assets = listOf("geoip.dat", "geosite.dat")

        /** The asset being imported, shown with a progress bar. */
        var busy: String? = null

        fun refreshAssets() = notifyDataSetChanged()

        override fun getItemCount() = assets.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            AssetHolder(LayoutAssetItemBinding.inflate(layoutInflater, parent, false))

        override fun onBindViewHolder(holder: AssetHolder, position: Int) = holder.bind(assets[position])
    }

    inner class AssetHolder(val item: LayoutAssetItemBinding) : RecyclerView.ViewHolder(item.root) {
        fun bind(name: String) {
            val file = File(assetsDir, name)
            item.assetName.text = name
            item.assetStatus.text = if (file.isFile) {
                Formatter.formatFileSize(this@AssetsActivity, file.length()) + ", " +
                    getString(R.string.subscription_last_updated,
                        DateFormat.getDateFormat(this@AssetsActivity).format(Date(file.lastModified())))
            } else getString(R.string.asset_missing)
            // Only the importing row shows progress, but every row's button stays off until the
            // import ends.
            val busy = adapter.busy == name
            item.subscriptionUpdateProgress.isVisible = busy
            item.rulesUpdate.isEnabled = adapter.busy == null
            item.rulesUpdate.setText(R.string.action_import)
            item.rulesUpdate.setOnClickListener {
                // Remembers the row, since the picker's result carries only the uri.
                pendingAsset = name
                pickAsset.launch("*/*")
            }
        }
    }
}
