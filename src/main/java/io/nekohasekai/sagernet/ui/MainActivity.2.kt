package io.nekohasekai.sagernet.ui

import android.animation.ObjectAnimator
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.SagerConnection
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.preference.OnPreferenceDataStoreChangeListener
import io.nekohasekai.sagernet.utils.HomeEffects
import io.nekohasekai.sagernet.utils.Theme
import io.nekohasekai.sagernet.widget.GlassBlurEngine
import io.nekohasekai.sagernet.widget.LiquidGlass
import io.nekohasekai.sagernet.widget.VpnButtonTheme

class MainActivity : ThemedActivity(),
    SagerConnection.Callback,
    OnPreferenceDataStoreChangeListener {

    private var lastAppliedThemeBgKey: String? = null
    private var fabContainerBaseBottomPadding: Int? = null
    private var fabContainerBaseTopPadding: Int? = null
    private var homeScrollBaseBottomPadding: Int? = null
    private var modernHeaderBarBaseTopPadding: Int? = null

    enum class ModernAnnounceInteraction {
        SUBSCRIPTION_PLAIN,
        TAP_CONNECTION_TEST,
        NO_SERVERS_OPEN_ADD_MENU
    }

    private var truenetWallpaperAnimator: ObjectAnimator? = null

    private fun applyConnectedEffects(connected: Boolean) {
        val trueSlashStyle = VpnButtonTheme.isTrueSlashStyle
        val richAnimations = HomeEffects.richAnimations(this)
        val accentColor = VpnButtonTheme.accentColor()
        binding.fabHalo?.setAccent(accentColor)
        binding.connectedGlow?.setAccent(accentColor)
        binding.fabHalo?.let { halo ->
            if (!trueSlashStyle) {
                halo.visibility = View.GONE
            } else {
                // A GONE view takes no part in layout. Switching it to INVISIBLE lets it be laid
                // out and get a width before the halo is shown.
                if (halo.visibility == View.GONE) {
                    halo.visibility = View.INVISIBLE
                }
                if (!connected) {
                    halo.setConnected(false, richAnimations)
                } else {
                    val showHalo = {
                        halo.visibility = View.VISIBLE
                        halo.setConnected(true, richAnimations)
                    }
                    // Wait for layout before starting the halo.
                    if (halo.width > 0) {
                        showHalo()
                    } else {
                        // Before the first layout the width is still 0, so the halo is started on
                        // the next frame instead.
                        halo.post { showHalo() }
                    }
                }
            }
        }
        binding.connectedGlow?.let { glow ->
            if (trueSlashStyle && richAnimations && !Theme.isTrueNetStyle) {
                glow.visibility = View.VISIBLE
                val fab = binding.fab
                val root = binding.root
                val placeGlow = {
                    if (fab.height > 0 && root.height > 0) {
                        // Center the glow vertically on the FAB, relative to the root.
                        val fabLocation = IntArray(2)
                        val rootLocation = IntArray(2)
                        fab.getLocationInWindow(fabLocation)
                        root.getLocationInWindow(rootLocation)
                        val offset = (fabLocation[1] - rootLocation[1]).toFloat()
                        // This is the FAB's vertical center as a fraction of the root height,
                        // clamped to 0.05..0.6. For example, with the FAB 1400px below the root
                        // top, 160px tall, and a root 2000px tall: (80 + 1400) / 2000 = 0.74,
                        // which becomes 0.6.
                        glow.setCenterY(((fab.height / 2f + offset) / root.height).coerceIn(0.05f, 0.6f))
                    }
                    glow.setConnected(connected)
                }
                if (fab.height > 0 && root.height > 0) {
                    placeGlow()
                } else {
                    // The posted run still calls setConnected even if the sizes are 0 by then;
                    // only the centering is skipped.
                    fab.post { placeGlow() }
                }
            } else {
                // The glow is shown only for the slash style with rich animations and outside the
                // TrueNet style.
                glow.setConnected(false)
                glow.visibility = View.GONE
            }
        }
    }

    private fun applyHomePageWindowInsets() {
        val fabContainer = binding.fabContainer
        val modernHomePageScroll = binding.modernHomePageScroll
        val modernHeaderBar = binding.modernHeaderBar
        // Capture each resting padding only on the first call. The listener later overwrites these
        // paddings (the modern branch sets the FAB container's top to 0), so capturing again would
        // record the altered values.
        if (fabContainerBaseBottomPadding == null) {
            fabContainerBaseBottomPadding = fabContainer.paddingBottom
        }
        if (fabContainerBaseTopPadding == null) {
            fabContainerBaseTopPadding = fabContainer.paddingTop
        }
        if (modernHeaderBarBaseTopPadding == null) {
            modernHeaderBarBaseTopPadding = modernHeaderBar.paddingTop
        }
        if (homeScrollBaseBottomPadding == null) {
            homeScrollBaseBottomPadding = modernHomePageScroll.paddingBottom
        }
        val fabBottomPadding = fabContainerBaseBottomPadding ?: 0
        val fabTopPadding = fabContainerBaseTopPadding ?: 0
        // Falls back to the dimension resource if no resting header padding was recorded.
        val headerTopPadding = modernHeaderBarBaseTopPadding
            ?: resources.getDimensionPixelSize(R.dimen.modern_header_bar_padding_top)
        val homeScrollBottomPadding = homeScrollBaseBottomPadding ?: 0

        // The base paddings captured above are read inside this listener, so every insets pass
        // starts from the resting values. Re-reading the live padding here would add the inset
        // again on each pass.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val statusInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            // Take the tallest of the three bottom areas so content clears whichever one the
            // device reports. For example, a 48px navigation bar and 0px gesture inset give 48.
            val bottomInset = maxOf(
                insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom,
                insets.getInsets(WindowInsetsCompat.Type.mandatorySystemGestures()).bottom,
                insets.getInsets(WindowInsetsCompat.Type.tappableElement()).bottom
            )
            val gesturePad = if (Theme.isModernHomeStyle) {
                resources.getDimensionPixelSize(R.dimen.modern_home_bottom_inset_extra)
            } else {
                0
            }
            if (Theme.isModernHomeStyle) {
                // The compact style drops the floating lift entirely. Other modern styles lift the
                // FAB by its resting bottom padding.
                val homeFloatingLiftPx = if (Theme.isCompactHomeStyle) {
                    0
                } else {
                    fabBottomPadding
                }
                fabContainer.setPadding(
                    fabContainer.paddingLeft,
                    0,
                    fabContainer.paddingRight,
                    homeFloatingLiftPx
                )
                // The status bar height is added to the header's resting top padding only on API
                // 35 and above. For example, 16px plus a 24px status bar gives 40px. Below 35 the
                // resting value is used as is.
                val modernHeaderTopPadding = headerTopPadding + if (Build.VERSION.SDK_INT >= 35) {
                    statusInsets.top
                } else {
                    0
                }
                if (modernHeaderBar != null) {
                    modernHeaderBar.setPadding(
                        modernHeaderBar.paddingLeft,
                        modernHeaderTopPadding,
                        modernHeaderBar.paddingRight,
                        modernHeaderBar.paddingBottom
                    )
                }
                if (Theme.isCompactHomeStyle) {
                    modernHomePageScroll?.setPadding(
                        modernHomePageScroll.paddingLeft,
                        modernHomePageScroll.paddingTop,
                        modernHomePageScroll.paddingRight,
                        0
                    )
                    // Keep list flush above nav/gesture inset; only pad scroll content for last row.
                    val scroll = binding.modernCompactList
                    if (scroll != null) {
                        val lp = scroll.layoutParams as? ViewGroup.MarginLayoutParams
                        // The layout params are written back only when the margin is nonzero. This
                        // avoids asking for a new layout on every insets pass.
                        if (lp != null && lp.bottomMargin != 0) {
                            lp.bottomMargin = 0
                            scroll.layoutParams = lp
                        }
                        // With clipToPadding off, rows scroll under the bottom inset, while the
                        // inset-sized padding still lets the last row scroll clear of it.
                        scroll.clipToPadding = false
                        scroll.setPadding(
                            scroll.paddingLeft,
                            scroll.paddingTop,
                            scroll.paddingRight,
                            bottomInset
                        )
                    }
                } else {
                    modernHomePageScroll?.setPadding(
                        modernHomePageScroll.paddingLeft,
                        modernHomePageScroll.paddingTop,
                        modernHomePageScroll.paddingRight,
                        0
                    )
                }
            } else {
                // Classic layouts keep their resting padding.
                fabContainer.setPadding(
                    fabContainer.paddingLeft,
                    fabTopPadding,
                    fabContainer.paddingRight,
                    fabBottomPadding
                )
                if (modernHeaderBar != null) {
                    modernHeaderBar.setPadding(
                        modernHeaderBar.paddingLeft,
                        headerTopPadding,
                        modernHeaderBar.paddingRight,
                        modernHeaderBar.paddingBottom
                    )
                }
                modernHomePageScroll?.setPadding(
                    modernHomePageScroll.paddingLeft,
                    modernHomePageScroll.paddingTop,
                    modernHomePageScroll.paddingRight,
                    homeScrollBottomPadding
                )
            }
            // Insets are returned unconsumed, so child views still receive them.
            insets
        }
    }

    /**
     * Applies the home background for the current theme; [force] re-applies it even when
     * the theme key is unchanged.
     */
    private fun applyMainThemeBackground(force: Boolean = false) {
        // With no wallpaper or scrim views, nothing is applied and the key is not recorded, so the
        // next call tries again.
        val wall = binding.truenetWallpaper ?: return
        val scrim = binding.truenetWallScrim ?: return
        val dataStore = DataStore
        // The key joins every input that changes the background. If a new input is added to the
        // background logic without being added here, changes to it will not repaint the
        // background.
        val themeKey = buildString {
            append(dataStore.appTheme)
            append('|')
            append(dataStore.themeAppearance)
            append('|')
            append(dataStore.liquidGlassTransparency)
            append('|')
            append(dataStore.liquidGlassBlur)
            append('|')
            append(Theme.isTrueNetStyle)
            append('|')
            append(Theme.isModernHomeStyle)
            append('|')
            append(Theme.currentBackgroundRes())
            append('|')
            append("lg-restore")
        }
        // An unchanged key skips the repaint but still makes sure the TrueNet wallpaper motion is
        // running.
        if (!force && themeKey == lastAppliedThemeBgKey) {
            if (Theme.isTrueNetStyle) {
                ensureTruenetWallpaperMotion(wall)
            }
            return
        }
        lastAppliedThemeBgKey = themeKey
        // The previous wallpaper animator is cancelled before the views are reconfigured for the
        // new style.
        truenetWallpaperAnimator?.cancel()
        truenetWallpaperAnimator = null

        if (Theme.isTrueNetStyle) {
            wall.background = null
            wall.setImageResource(R.drawable.datoshi_bg1)
            wall.visibility = View.VISIBLE
            scrim.setBackgroundResource(R.drawable.bg_truenet_scrim)
            scrim.visibility = View.VISIBLE
            binding.root.setBackgroundColor(Color.TRANSPARENT)
            if (Build.VERSION.SDK_INT >= 31) {
                // RenderEffect exists only on API 31 and above, so older devices show the
                // wallpaper unblurred.
                wall.setRenderEffect(RenderEffect.createBlurEffect(24f, 24f, Shader.TileMode.CLAMP))
            }
            wall.scaleX = 1f
            wall.scaleY = 1f
            ensureTruenetWallpaperMotion(wall)
        } else if (Theme.isModernHomeStyle) {
            if (Build.VERSION.SDK_INT >= 31) {
                // This clears the blur that the TrueNet branch sets on the wallpaper.
                wall.setRenderEffect(null)
            }
            wall.background = null
            // These transforms are reset so that scale or offset left from a previous style does
            // not carry over.
            wall.scaleX = 1f
            wall.scaleY = 1f
            wall.translationX = 0f
            val resId = Theme.currentBackgroundRes()
            if (Theme.usesLiquidGlass() && DataStore.liquidGlassBlur > 0) {
                LiquidGlass.applyHomeFrost(wall, resId, scrim)
                // The root is made transparent so the frosted wallpaper behind it shows through.
                binding.root.setBackgroundColor(Color.TRANSPARENT)
                // While the settings overlay is visible, the blur attaches to it; otherwise it
                // attaches to the root.
                if (binding.modernSettingsOverlay.visibility == View.VISIBLE) {
                    attachGlassBlurTo(binding.modernSettingsOverlay)
                } else {
                    GlassBlurEngine.attach(binding.root, wall, resId)
                }
            } else {
                // Drop any live blur before repainting the plain background.
                runCatching { GlassBlurEngine.detach(binding.root) }
                // applyHomeFrost still runs before the wallpaper and scrim are hidden, and the
                // root then takes the plain background resource.
                LiquidGlass.applyHomeFrost(wall, resId, scrim)
                wall.setImageDrawable(null)
                wall.visibility = View.GONE
                scrim.visibility = View.GONE
                binding.root.setBackgroundResource(resId)
            }
            binding.modernSubscriptionCard?.let {
                LiquidGlass.bind(it, LiquidGlass.Kind.PILL)
                LiquidGlass.markHideBehindSheet(it)
            }
            binding.modernTroubleshoot?.let {
                LiquidGlass.bind(it, LiquidGlass.Kind.PILL)
                LiquidGlass.markHideBehindSheet(it)
            }
            binding.modernServerCard?.let {
                LiquidGlass.bind(it, LiquidGlass.Kind.CARD)
                LiquidGlass.markHideBehindSheet(it)
            }
            binding.modernBtnSettings?.let {
                LiquidGlass.bind(it, LiquidGlass.Kind.NAV)
            }
            binding.modernBtnKey?.let {
                LiquidGlass.bind(it, LiquidGlass.Kind.NAV)
            }
            binding.modernBtnProfile?.let {
                LiquidGlass.bind(it, LiquidGlass.Kind.NAV)
            }
            binding.modernBtnProfileSub?.let { LiquidGlass.bind(it, LiquidGlass.Kind.NAV) }
            LiquidGlass.applySurfaces(binding.root)
            applyModernSpeedColors()
            Theme.applyLightDimOverlay(binding.root)
        } else {
            if (Build.VERSION.SDK_INT >= 31) {
                wall.setRenderEffect(null)
            }
            wall.background = null
            wall.setImageDrawable(null)
            wall.scaleX = 1f
            wall.scaleY = 1f
            wall.translationX = 0f
            wall.visibility = View.GONE
            scrim.visibility = View.GONE
            binding.root.setBackgroundResource(Theme.currentBackgroundRes())
            Theme.applyLightDimOverlay(binding.root)
        }
        // This runs on every path that repaints, so the settings overlay follows the new
        // background.
        refreshModernSettingsOverlayBackground()
    }

    private fun applyModernAnnounceRowInteraction(
        view: TextView,
        interaction: ModernAnnounceInteraction
    ) {
        when (interaction) {
            // Each case sets clickability, background and listener, so a row switched between
            // modes keeps nothing from its previous mode.
            ModernAnnounceInteraction.SUBSCRIPTION_PLAIN -> {
                view.isClickable = false
                view.isFocusable = false
                view.background = null
                view.setOnClickListener(null)
            }

            ModernAnnounceInteraction.TAP_CONNECTION_TEST -> {
                view.isClickable = true
                view.isFocusable = true
                val outValue = TypedValue()
                // This resolves the theme's selectable-item background so the tappable rows give
                // touch feedback.
                theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
                view.setBackgroundResource(outValue.resourceId)
                view.setOnClickListener {
                    // When connected, a tap runs a connection test. Otherwise it runs the
                    // diagnostics instead.
                    if (DataStore.serviceState.connected) {
                        binding.stats.testConnection()
                    } else {
                        runModernConnectionDiagnostics()
                    }
                }
            }

            ModernAnnounceInteraction.NO_SERVERS_OPEN_ADD_MENU -> {
                view.isClickable = true
                view.isFocusable = true
                val outValue = TypedValue()
                theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
                view.setBackgroundResource(outValue.resourceId)
                view.setOnClickListener { openAddConfigMenu(view) }
            }
        }
    }

    /**
     * Modern home: shows the connection checks row (hidden on TV).
     */
    private fun applyModernConnectionCheckMode() {
        if (!Theme.isModernHomeStyle) return
        if (SagerNet.isTv()) {
            binding.modernChecksRow.visibility = View.GONE
            binding.modernPathRow.visibility = View.GONE
            stopModernPathMonitor()
            return
        }
        binding.modernChecksRow.visibility = View.VISIBLE
        // The path row stays hidden and its monitor stopped in every case. The check marks are
        // reset to idle on each call.
        binding.modernPathRow.visibility = View.GONE
        stopModernPathMonitor()
        resetModernCheckMarksIdle()
    }

    private fun applyModernHeaderConnectedColor(connected: Boolean) {
        val titleView = binding.modernHeaderTitle ?: return
        val colorRes = if (connected) {
            R.color.modern_header_title_connected
        } else {
            R.color.modern_header_title
        }
        // A single-color state list applies the same color in every view state.
        titleView.setTextColor(ColorStateList.valueOf(getColor(colorRes)))
    }

    /**
     * Modern home: locks the page scroll at the top; TV keeps page scrolling enabled.
     */
    private fun applyModernHomePartialScrollLock() {
        if (!Theme.isModernHomeStyle) return
        val homePageScroll = binding.modernHomePageScroll ?: return
        if (SagerNet.isTv()) {
            homePageScroll.setScrollingEnabled(true)
            // The touch listener is cleared in both branches.
            homePageScroll.setOnTouchListener(null)
            return
        }
        homePageScroll.setScrollingEnabled(false)
        homePageScroll.setOnTouchListener(null)
        // The page is returned to the top, so it is not left mid-scroll once scrolling is
        // disabled.
        homePageScroll.scrollTo(0, 0)
    }

}
