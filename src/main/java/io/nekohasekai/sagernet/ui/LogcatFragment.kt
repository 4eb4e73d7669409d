/*
 * Dumps the current logcat buffer once, when the view is created, and shows it in a scrolling text
 * view. The read runs on the IO dispatcher in the view's lifecycle scope. An exception's message
 * is shown in place of the log. The view then scrolls to the end so the newest lines are visible.
 */
package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.databinding.LayoutLogcatBinding
import io.nekohasekai.sagernet.ktx.readableMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The log page of the main screen: the app's log as logcat holds it. */
class LogcatFragment : ToolbarFragment(R.layout.layout_logcat) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.setTitle(R.string.menu_log)
        val binding = LayoutLogcatBinding.bind(view)
        viewLifecycleOwner.lifecycleScope.launch {
            binding.textview.text = withContext(Dispatchers.IO) {
                try {
                    // "-d" dumps the buffer and exits instead of following it, so readText
                    // returns. Merging stderr puts logcat's own errors into the text as well.
                    ProcessBuilder("logcat", "-d", "-v", "time").redirectErrorStream(true).start()
                        .inputStream.bufferedReader().use { it.readText() }
                } catch (e: Exception) {
                    e.readableMessage
                }
            }
            // Posted so the scroll happens after the new text is laid out; an immediate scroll
            // would use the old content height.
            binding.scroolview.post { binding.scroolview.fullScroll(View.FOCUS_DOWN) }
        }
    }
}
