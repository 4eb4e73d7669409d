/*
 * Runs one STUN test on demand. onCreate fills the server field with DEFAULT_SERVER, hides the
 * wait layout and routes the button through onTestClick to doTest. doTest swaps the main layout
 * for the wait layout and calls Libcore.stunTest on the IO dispatcher. It puts the returned text,
 * or the exception's readable message, into natResult and then swaps the layouts back.
 */
package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.databinding.LayoutStunBinding
import io.nekohasekai.sagernet.ktx.readableMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import libcore.Libcore

/** The STUN test of the network tools page: the core asks the STUN server typed here what address it sees. */
class StunActivity : ThemedActivity() {

    private lateinit var binding: LayoutStunBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutStunBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.stun_test)
        binding.natStunServer.setText(DEFAULT_SERVER)
        binding.stunTest.setText(R.string.stun_test)
        binding.waitLayout.isVisible = false
        binding.stunTest.setOnClickListener { onTestClick(this, it) }
    }

    private fun doTest() {
        binding.waitLayout.isVisible = true
        binding.mainLayout.isVisible = false
        // The server text is read before the coroutine starts, so edits made while a test runs do
        // not change it.
        val server = binding.natStunServer.text.toString()
        lifecycleScope.launch {
            binding.natResult.text = withContext(Dispatchers.IO) {
                try {
                    Libcore.stunTest(server).text
                } catch (e: Exception) {
                    e.readableMessage
                }
            }
            // Runs back on the main thread after withContext returns, after a result or a caught
            // exception alike, so both outcomes bring the main layout back.
            binding.waitLayout.isVisible = false
            binding.mainLayout.isVisible = true
        }
    }

    companion object {
        const val DEFAULT_SERVER = "stun.l.google.com:19302"

        /** The test button. */
        @JvmStatic
        fun onTestClick(activity: StunActivity, view: View) = activity.doTest()
    }
}
