/*
 * Manages a stored on/off flag and a folder of downloaded strategy files. onCreate binds the
 * switch to DataStore.zapretEnabled, wires the download button and lists the folder.
 * onDownloadClick disables the button and runs ZapretRepository.syncAllStrategies on strategiesDir
 * in the lifecycle scope. It shows the success value or the failure message, then re-enables the
 * button and lists again. onStrategyClick deletes one file and lists again. showStrategies
 * rebuilds the rows from disk on every call, so the screen follows the folder.
 */
package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.databinding.LayoutZapretManageBinding
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.zapret.ZapretRepository
import kotlinx.coroutines.launch
import java.io.File

/** Zapret (ByeDPI): the switch, and the strategies downloaded from the strategies repository. */
class ZapretManageActivity : ThemedActivity() {

    private lateinit var binding: LayoutZapretManageBinding

    /** Where the downloaded strategies are kept, one file each. */
    private val strategiesDir get() = File(filesDir, "zapret")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutZapretManageBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.zapret_title)
        binding.zapretSwitchTitle.setText(R.string.zapret_title)
        binding.zapretSummary.setText(R.string.zapret_summary)
        // The saved state is set before the listener is attached, so filling in the switch does
        // not write back to DataStore.
        binding.zapretSwitch.isChecked = DataStore.zapretEnabled
        binding.zapretSwitch.setOnCheckedChangeListener { _, checked -> DataStore.zapretEnabled = checked }
        binding.zapretDownloadButton.setText(R.string.zapret_download)
        binding.zapretDownloadButton.setOnClickListener { onDownloadClick(this, it) }
        showStrategies()
    }

    private fun showStrategies() {
        // listFiles gives null when the folder does not exist yet, which ends as an empty list and
        // a count of zero. Subfolders are skipped and names sort alphabetically, so a.txt comes
        // before b.txt.
        val files = strategiesDir.listFiles()?.filter { it.isFile }?.sortedBy { it.name }.orEmpty()
        binding.zapretLibraryStatus.text = getString(R.string.zapret_strategies_count, files.size)
        // Old rows are removed first, so repeated calls do not stack duplicate rows.
        binding.zapretStrategiesContainer.removeAllViews()
        for (file in files) {
            binding.zapretStrategiesContainer.addView(TextView(this).apply {
                text = file.name
                setPadding(0, 24, 0, 24)
                setOnClickListener { onStrategyClick(this@ZapretManageActivity, file, it) }
            })
        }
    }

    companion object {
        /** The download button: fetches the repository's byedpi strategies; one whose hash does not match is not kept. */
        @JvmStatic
        fun onDownloadClick(activity: ZapretManageActivity, view: View) {
            val binding = activity.binding
            // A disabled button takes no clicks, so a second sync cannot start while one is
            // running.
            binding.zapretDownloadButton.isEnabled = false
            binding.zapretDownloadStatus.setText(R.string.zapret_downloading)
            activity.lifecycleScope.launch {
                val result = ZapretRepository.syncAllStrategies(activity.strategiesDir)
                binding.zapretDownloadStatus.text = result.fold(
                    { activity.getString(R.string.zapret_downloaded, it) },
                    { activity.getString(R.string.zapret_download_failed, it.readableMessage) },
                )
                binding.zapretDownloadButton.isEnabled = true
                activity.showStrategies()
            }
        }

        /** A tap on a strategy removes its file. */
        @JvmStatic
        fun onStrategyClick(activity: ZapretManageActivity, file: File, view: View) {
            // The result of delete is ignored; the relisting shows whether the file is actually
            // gone.
            file.delete()
            activity.showStrategies()
        }
    }
}
