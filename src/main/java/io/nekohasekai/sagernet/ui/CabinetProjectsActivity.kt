/*
 * Builds a plain list of text rows, one per project visible on this device, each opening that
 * project's web screen with a slide-in transition. The rows are rebuilt on each resume from the
 * token store's unread state, and finish adds the matching slide-out.
 */
package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.widget.TextView
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.cabinet.CabinetProject
import io.nekohasekai.sagernet.cabinet.CabinetTokenStore
import io.nekohasekai.sagernet.databinding.ActivityCabinetProjectsBinding
import io.nekohasekai.sagernet.utils.Theme

/** Lists the projects whose cabinet can be opened; a row opens that project's web cabinet. */
class CabinetProjectsActivity : ThemedActivity() {

    private lateinit var binding: ActivityCabinetProjectsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCabinetProjectsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.root.setBackgroundResource(Theme.currentBackgroundRes())
        binding.cabinetProjectsBack.setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilt on every resume, so the unread marks follow the web screen clearing them.
        val store = CabinetTokenStore(this)
        val density = resources.displayMetrics.density
        binding.cabinetProjectsList.removeAllViews()
        // Projects keep their enum order; hidden ones get no row.
        for (project in CabinetProject.entries.filter { it.isVisibleOnDevice }) {
            val title = getString(project.titleRes)
            binding.cabinetProjectsList.addView(TextView(this).apply {
                text = if (store.hasUnreadBadge(project)) "$title  ●" else title
                textSize = 18f
                // 16 dp in pixels: at density 3 this is 48.
                val pad = (16 * density).toInt()
                setPadding(pad, pad, pad, pad)
                setOnClickListener {
                    startActivity(CabinetWebActivity.intent(this@CabinetProjectsActivity, project))
                    // The exit part is 0, so this screen stays still while the web screen enters.
                    @Suppress("DEPRECATION")
                    overridePendingTransition(R.anim.modern_activity_route_enter, 0)
                }
            })
        }
    }

    /**
     * The back row calls finish, so leaving through it slides out to the right.
     */
    override fun finish() {
        @Suppress("DEPRECATION")
        overridePendingTransition(0, R.anim.modern_activity_route_exit_right)
        super.finish()
    }
}
