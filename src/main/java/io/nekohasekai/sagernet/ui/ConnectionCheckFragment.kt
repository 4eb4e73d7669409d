/*
 * Runs a URL test through MainActivity and shows the outcome in one text view. The check runs once
 * when the view is created and again on each tap of the run button. It stops early when the
 * fragment isn't hosted by MainActivity or the service isn't connected. Otherwise it shows a
 * testing message until the result arrives.
 */
package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.readableMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The connection check page, opened from the stats bar: a URL test through the running service. */
class ConnectionCheckFragment : ToolbarFragment(R.layout.layout_connection_check) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.setTitle(R.string.connection_check)
        val result = view.findViewById<TextView>(R.id.connection_check_result)
        view.findViewById<View>(R.id.connection_check_run).setOnClickListener { check(result) }
        check(result)
    }

    private fun check(result: TextView) {
        // Outside MainActivity there is nothing to test through, so the text is left as it is.
        val main = activity as? MainActivity ?: return
        if (!DataStore.serviceState.connected) {
            result.setText(R.string.modern_check_connect_first)
            return
        }
        result.setText(R.string.connection_test_testing)
        // The view's lifecycle scope cancels a test still running when the view is destroyed,
        // instead of letting it write to a dead TextView. The test runs on the IO dispatcher, and
        // any exception becomes the error text with its readable message.
        viewLifecycleOwner.lifecycleScope.launch {
            result.text = try {
                getString(R.string.connection_test_available, withContext(Dispatchers.IO) { main.urlTest() })
            } catch (e: Exception) {
                getString(R.string.connection_test_error, e.readableMessage)
            }
        }
    }
}
