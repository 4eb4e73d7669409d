package io.nekohasekai.sagernet.widget

import android.content.Context
import android.content.ContextWrapper
import android.text.format.Formatter
import android.util.AttributeSet
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomappbar.BottomAppBar
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.ui.MainActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The classic home's bottom bar: service state (@id/status) and proxy speeds (@id/tx, @id/rx).
 * It slides away while the list scrolls; [setAllowShow] false keeps it from sliding back.
 * The state and test results can also go to views outside the bar.
 */
class StatsBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = com.google.android.material.R.attr.bottomAppBarStyle,
) : BottomAppBar(context, attrs, defStyleAttr) {

    private lateinit var statusText: TextView
    private lateinit var txText: TextView
    private lateinit var rxText: TextView
    private var externalStatusView: TextView? = null
    private var externalTestResultView: TextView? = null
    private var useShortConnectedStatus = false
    private var allowShow = true
    private var testJob: Job? = null

    // Not initialised in the declaration: the super constructor may ask for it first.
    private lateinit var statsBehavior: Behavior

    init {
        hideOnScroll = true
    }

    override fun getBehavior(): Behavior {
        if (!::statsBehavior.isInitialized) statsBehavior = object : Behavior() {
            override fun slideUp(child: BottomAppBar, animate: Boolean) {
                if (allowShow) super.slideUp(child, animate)
            }
        }
        return statsBehavior
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        statusText = findViewById(R.id.status)
        txText = findViewById(R.id.tx)
        rxText = findViewById(R.id.rx)
    }

    fun setAllowShow(allowShow: Boolean) {
        this.allowShow = allowShow
    }

    fun setExternalStatusView(view: TextView?) {
        externalStatusView = view
    }

    fun setExternalTestResultView(view: TextView?) {
        externalTestResultView = view
    }

    /** TV shows just "Connected"; elsewhere the connected state invites a connection test. */
    fun setUseShortConnectedStatus(useShort: Boolean) {
        useShortConnectedStatus = useShort
    }

    private fun setStatus(text: CharSequence) {
        statusText.text = text
        externalStatusView?.text = text
    }

    fun changeState(state: BaseService.State) {
        if (!state.connected) testJob?.cancel()
        setStatus(
            context.getText(
                when {
                    state.connected -> if (useShortConnectedStatus) R.string.vpn_connected else R.string.vpn_connected_tap_to_test
                    state == BaseService.State.Connecting -> R.string.connecting
                    state == BaseService.State.Stopping -> R.string.stopping
                    else -> R.string.not_connected
                }
            )
        )
    }

    fun updateSpeed(txRate: Long, rxRate: Long) {
        txText.text = "▲ " + context.getString(R.string.speed, Formatter.formatFileSize(context, txRate))
        rxText.text = "▼ " + context.getString(R.string.speed, Formatter.formatFileSize(context, rxRate))
    }

    private fun setTestResult(text: CharSequence) {
        externalTestResultView?.let { it.text = text } ?: setStatus(text)
    }

    fun clearTestResult() {
        testJob?.cancel()
        externalTestResultView?.text = null
    }

    /** URL test through the running service; the delay or the error is shown when it ends. */
    fun testConnection() {
        // The bar's context is a theme wrapper around the activity.
        val main = generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .firstNotNullOfOrNull { it as? MainActivity } ?: return
        testJob?.cancel()
        setTestResult(context.getText(R.string.connection_test_testing))
        testJob = main.lifecycleScope.launch {
            setTestResult(
                try {
                    context.getString(R.string.connection_test_available, withContext(Dispatchers.IO) { main.urlTest() })
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    context.getString(R.string.connection_test_error, e.readableMessage)
                }
            )
        }
    }
}
