package io.nekohasekai.sagernet.widget

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.isVisible
import com.google.android.material.progressindicator.CircularProgressIndicator
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.database.DataStore

/** The home button that starts and stops the VPN; its ring spins while the service changes state. */
class ServiceButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private var progress: CircularProgressIndicator? = null

    fun initProgress(progress: CircularProgressIndicator) {
        this.progress = progress
        progress.isIndeterminate = true
        progress.isVisible = false
    }

    /** [animate] is true for changes the service reports, false when only redrawing. */
    fun changeState(state: BaseService.State, previousState: BaseService.State, animate: Boolean) {
        setImageDrawable(VpnButtonTheme.foregroundDrawable(context, state))
        contentDescription = context.getText(if (state.canStop) R.string.stop else R.string.connect)
        progress?.isVisible = state == BaseService.State.Connecting || state == BaseService.State.Stopping
        // The creeper fuse starts as the connection does; MainActivity detonates or cancels it.
        if (animate && state == BaseService.State.Connecting && !previousState.started &&
            DataStore.connectAnimation == "creeper"
        ) {
            (context as? Activity)?.let { CreeperExplosion.play(it, this) }
        }
    }
}
