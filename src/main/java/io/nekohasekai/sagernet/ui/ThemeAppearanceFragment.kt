/*
 * Builds the theme and appearance settings screen, where each tap writes a DataStore setting,
 * refreshes the matching controls and previews, and recreates or fully restarts the activity when
 * the change needs it. The view binding is set in onCreateView and cleared in onDestroyView, so
 * every helper that touches binding only runs while the view exists. onViewCreated wires all
 * listeners first and then runs the bind and refresh helpers. Bind helpers load stored values into
 * widgets and attach listeners; refresh helpers only toggle visibility, strokes and previews from
 * the current settings. Chip rows are TextViews whose tag holds the stored value, and
 * highlightChipRow matches the selection against that tag.
 */
package io.nekohasekai.sagernet.ui

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.cabinet.CabinetWebChrome
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.databinding.LayoutThemeAppearanceBinding
import io.nekohasekai.sagernet.ktx.ViewPressAnimation
import io.nekohasekai.sagernet.ktx.triggerFullRestart
import io.nekohasekai.sagernet.utils.CustomPalette
import io.nekohasekai.sagernet.utils.Theme
import io.nekohasekai.sagernet.widget.CreeperExplosion
import io.nekohasekai.sagernet.widget.GlassBlurEngine
import io.nekohasekai.sagernet.widget.LiquidGlass
import io.nekohasekai.sagernet.widget.ListListener
import io.nekohasekai.sagernet.widget.VpnButtonTheme

/**
 * Fragment with no arguments; it reads and writes all of its state through DataStore and the Theme
 * helpers.
 */
class ThemeAppearanceFragment : Fragment() {

    private var _binding: LayoutThemeAppearanceBinding? = null
    /**
     * Non-null accessor, valid only between onCreateView and onDestroyView; any use outside that
     * window throws on the !! check.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = LayoutThemeAppearanceBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        // Runs while _binding is still set because detach needs the root view; runCatching keeps a
        // failure here from skipping the binding cleanup and the super call.
        runCatching { GlassBlurEngine.detach(binding.root) }
        _binding = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Guards against a resume with no view; outline strokes and the VPN preview are redone
        // because settings may have changed in another screen, such as the custom palette
        // activity.
        if (_binding != null) {
            applySelectionStroke(
                (2 * resources.displayMetrics.density).toInt(),
                selectedOption(),
            )
            refreshVpnPreview()
            // Posted to the root's message queue, so the palette is applied after the current pass
            // rather than during onResume.
            binding.root.post { refreshAppearance(this) }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        applyDecorBackground()

        ViewPressAnimation.setOnClick(binding.themeCustomColors) {
            startActivity(android.content.Intent(requireContext(), CustomPaletteActivity::class.java))
        }
        Theme.applyLightDimOverlay(view)

        // iOS-style header
        ViewCompat.setOnApplyWindowInsetsListener(view, ListListener)
        // Header top padding is the status bar inset plus 6dp; for example, a 72px inset at
        // density 3 gives 72 + 18 = 90px. Only the top padding changes, and the insets are
        // returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(binding.themeIosHeader) { v, insets ->
            val topInset = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.setPadding(v.paddingLeft, topInset + (6 * resources.displayMetrics.density).toInt(),
                v.paddingRight, v.paddingBottom)
            insets
        }
        // Asks for an inset pass right away so the header gets its padding without waiting for the
        // next layout change.
        ViewCompat.requestApplyInsets(binding.themeIosHeader)
        ViewPressAnimation.setOnClick(binding.themeIosBack) { requireActivity().finish() }

        // The back handler is added only when the host is ThemeAppearanceActivity, and it is tied
        // to viewLifecycleOwner so it is removed together with the view.
        if (requireActivity() is ThemeAppearanceActivity) {
            requireActivity().onBackPressedDispatcher.addCallback(
                viewLifecycleOwner,
                object : OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() {
                        requireActivity().finish()
                    }
                },
            )
        }

        // Outline width for the selected card: 2dp in pixels, for example 6px at density 3.
        val strokeSelected = (2 * resources.displayMetrics.density).toInt()

        // The three style cards write the style ids 22, 23 and 24 into DataStore.appTheme through
        // selectStyle.
        binding.themeCardStyleGlass.setOnClickListener {
            selectStyle(22, strokeSelected)
        }
        binding.themeCardStyleNoGlass.setOnClickListener {
            selectStyle(23, strokeSelected)
        }
        binding.themeCardStyleCompact.setOnClickListener {
            selectStyle(24, strokeSelected)
        }

        for ((card, option) in listOf(
            binding.themeCardAuto to ThemeDesignOption.AUTO,
            binding.themeCardGreen to ThemeDesignOption.GREEN,
            binding.themeCardPurple to ThemeDesignOption.PURPLE,
            binding.themeCardLight to ThemeDesignOption.LIGHT,
            binding.themeCardDark to ThemeDesignOption.DARK,
        )) {
            card.setOnClickListener {
                // The old value is read before the write, so the recreate below happens only when
                // the appearance number actually changes.
                val previousMode = DataStore.themeAppearance
                DataStore.themeAppearance = option.appearance
                val newMode = option.appearance
                // Зелёный и фиолетовый вне современного стиля переводят дизайн на стиль 22.
                if ((option == ThemeDesignOption.GREEN || option == ThemeDesignOption.PURPLE) &&
                    !Theme.isModernHomeStyle()
                ) {
                    // This forces the style without recreating. If the appearance was already the
                    // same value, the new style is shown only by the next recreate or restart.
                    DataStore.appTheme = 22
                }
                applySelectionStroke(strokeSelected, selectedOption())
                refreshLightDimControls()
                refreshPurpleGlassTintRow()
                Theme.applyLightDimOverlay(view)
                if (previousMode != newMode) {
                    // The night mode is applied before recreate so the new activity starts with
                    // the right day or night resources.
                    Theme.applyNightTheme()
                    requireActivity().recreate()
                }
            }
        }

        // Initial pass: bind helpers load stored values and attach listeners, then refresh helpers
        // set visibility from the current theme. LiquidGlass surfaces are applied last, after
        // every row has its final visibility.
        applySelectionStroke(strokeSelected, selectedOption())
        applyStyleStroke(strokeSelected)
        bindGlassSliders()
        bindPurpleGlassTint()
        bindVpnButtonControls()
        bindCabinetControls()
        bindLightDimControls()
        refreshGlassControls()
        refreshPurpleGlassTintRow()
        refreshVpnButtonControls()
        refreshCabinetControls()
        refreshLightDimControls()
        LiquidGlass.applySurfaces(view)
    }

    /**
     * Maps the stored appearance number back to a card. Any number outside 0 to 4 gives null, and
     * then no appearance card is outlined.
     */
    private fun selectedOption(): ThemeDesignOption? = when {
        DataStore.themeAppearance == 0 -> ThemeDesignOption.AUTO
        DataStore.themeAppearance == 1 -> ThemeDesignOption.GREEN
        DataStore.themeAppearance == 4 -> ThemeDesignOption.PURPLE
        DataStore.themeAppearance == 2 -> ThemeDesignOption.LIGHT
        DataStore.themeAppearance == 3 -> ThemeDesignOption.DARK
        else -> null
    }

    /**
     * Saves the style first, then redraws outlines, control rows, background and glass surfaces. A
     * tap on the already active style stops before any recreate.
     */
    private fun selectStyle(styleId: Int, strokeSelected: Int) {
        val old = DataStore.appTheme
        DataStore.appTheme = styleId
        applyStyleStroke(strokeSelected)
        refreshGlassControls()
        refreshPurpleGlassTintRow()
        refreshVpnButtonControls()
        refreshCabinetControls()
        applyDecorBackground()
        LiquidGlass.applySurfaces(binding.root)
        // Example: 22 to 23 calls recreate, 22 to 24 or 24 to 23 does a full restart, and 23 to 23
        // returns here.
        if (old == styleId) return
        // Переход на компактный стиль (24) или с него — полный перезапуск вместо recreate().
        if (styleId == 24 || old == 24) {
            triggerFullRestart(requireContext())
        } else {
            requireActivity().recreate()
        }
    }

    /**
     * Two paths. With liquid glass and blur above 0, the wallpaper view gets the frost, the root
     * turns transparent and the blur engine is attached to it. Otherwise the engine is detached
     * and the wallpaper is hidden and emptied, so the plain background resource shows.
     */
    private fun applyDecorBackground() {
        val bg = Theme.currentBackgroundRes()
        val wallpaper = binding.themeFrostWallpaper
        // The blur slider calls this on every change, so dragging blur to 0 switches to the plain
        // path and dragging it back above 0 switches to the glass path.
        if (Theme.usesLiquidGlass() && DataStore.liquidGlassBlur > 0) {
            LiquidGlass.applyHomeFrost(wallpaper, bg)
            binding.root.setBackgroundColor(Color.TRANSPARENT)
            GlassBlurEngine.attach(binding.root, wallpaper, bg)
            GlassBlurEngine.forceRefresh()
        } else {
            runCatching { GlassBlurEngine.detach(binding.root) }
            // applyHomeFrost is still called on the plain path, but the wallpaper is then hidden
            // and its drawable cleared, so only the root background is visible.
            LiquidGlass.applyHomeFrost(wallpaper, bg)
            wallpaper.visibility = View.GONE
            wallpaper.setImageDrawable(null)
            binding.root.setBackgroundResource(bg)
        }
    }

    /**
     * At most one appearance card gets the stroke, and none when selected is null.
     */
    private fun applySelectionStroke(strokeSelected: Int, selected: ThemeDesignOption?) {
        val cards = mapOf(
            ThemeDesignOption.AUTO to binding.themeCardAuto,
            ThemeDesignOption.GREEN to binding.themeCardGreen,
            ThemeDesignOption.PURPLE to binding.themeCardPurple,
            ThemeDesignOption.LIGHT to binding.themeCardLight,
            ThemeDesignOption.DARK to binding.themeCardDark,
        )
        for ((option, card) in cards) {
            card.strokeWidth = if (selected != null && option == selected) strokeSelected else 0
        }
        // «Свой цвет» — отдельный флажок: обводка, если кастомная подсветка включена.
        binding.themeCustomColors.strokeWidth =
            if (CustomPalette.enabled) strokeSelected else 0
    }

    /**
     * The glass, no-glass and compact conditions are checked separately. The no-glass card needs a
     * modern style that is neither glass nor compact, and when the home style is not modern none
     * of the three cards may be outlined.
     */
    private fun applyStyleStroke(strokeSelected: Int) {
        binding.themeCardStyleGlass.strokeWidth =
            if (Theme.usesLiquidGlass()) strokeSelected else 0
        binding.themeCardStyleNoGlass.strokeWidth =
            if (Theme.isModernHomeStyle() && !Theme.usesLiquidGlass() && !Theme.isCompactHomeStyle()) {
                strokeSelected
            } else {
                0
            }
        binding.themeCardStyleCompact.strokeWidth =
            if (Theme.isCompactHomeStyle()) strokeSelected else 0
    }

    /**
     * Each switch is set from DataStore before its listener is attached, so the initial value is
     * not written back.
     */
    private fun bindCabinetControls() {
        binding.themeCabinetShow.isChecked = DataStore.showCabinetButton
        binding.themeCabinetShow.setOnCheckedChangeListener { _, checked ->
            DataStore.showCabinetButton = checked
            refreshCabinetControls()
        }

        binding.themeCabinetWebActionShow.isChecked = DataStore.showCabinetWebAction
        binding.themeCabinetWebActionShow.setOnCheckedChangeListener { _, checked ->
            DataStore.showCabinetWebAction = checked
            refreshCabinetWebActionControls()
        }
        // The seek listener reacts only to user drags (see simpleSeek), so setting progress here
        // does not write to DataStore.
        binding.themeCabinetWebActionTop.progress = DataStore.cabinetWebActionTop
        updateCabinetWebActionTopLabel()
        binding.themeCabinetWebActionTop.setOnSeekBarChangeListener(
            simpleSeek {
                DataStore.cabinetWebActionTop = it
                updateCabinetWebActionTopLabel()
                refreshCabinetWebActionPreview()
            },
        )

        // Chip rows are rebuilt from scratch each time; the previews and web-action row are then
        // synced to the loaded values.
        buildCabinetOpenModeChips()
        buildCabinetPositionChips()
        refreshCabinetPreview()
        refreshCabinetWebActionControls()
    }

    /**
     * Option values "ask", "freenet" and "slash" are the strings stored in cabinetOpenMode and
     * kept in each chip's tag.
     */
    private fun buildCabinetOpenModeChips() {
        binding.themeCabinetOpenModeRow.removeAllViews()
        addChoiceChips(
            binding.themeCabinetOpenModeRow,
            listOf(
                "ask" to getString(R.string.settings_cabinet_open_ask),
                "freenet" to getString(R.string.cabinet_project_freenet),
                "slash" to getString(R.string.cabinet_project_slash),
            ),
            DataStore.cabinetOpenMode,
        ) {
            DataStore.cabinetOpenMode = it
            highlightChipRow(binding.themeCabinetOpenModeRow, it)
        }
    }

    /**
     * Position values are stored as strings. Only "near_subscription" is checked by name in
     * refreshCabinetPreview; any other value shows the under-settings preview.
     */
    private fun buildCabinetPositionChips() {
        binding.themeCabinetPositionRow.removeAllViews()
        addChoiceChips(
            binding.themeCabinetPositionRow,
            listOf(
                "under_settings" to getString(R.string.theme_cabinet_pos_under_settings),
                "near_subscription" to getString(R.string.theme_cabinet_pos_near_subscription),
            ),
            DataStore.cabinetButtonPosition,
        ) {
            DataStore.cabinetButtonPosition = it
            highlightChipRow(binding.themeCabinetPositionRow, it)
            refreshCabinetPreview()
        }
    }

    /**
     * Setting isChecked to the value it already has does not call the change listener again, so
     * calling this from that listener does not loop.
     */
    private fun refreshCabinetControls() {
        val show = DataStore.showCabinetButton
        binding.themeCabinetShow.isChecked = show
        binding.themeCabinetOptions.visibility = if (show) View.VISIBLE else View.GONE
        if (show) refreshCabinetPreview()
    }

    private fun refreshCabinetPreview() {
        // Exactly one of the two preview views is visible at a time.
        val near = DataStore.cabinetButtonPosition == "near_subscription"
        binding.themeCabinetPreviewUnder.visibility = if (near) View.GONE else View.VISIBLE
        binding.themeCabinetPreviewNear.visibility = if (near) View.VISIBLE else View.GONE
    }

    private fun refreshCabinetWebActionControls() {
        val show = DataStore.showCabinetWebAction
        binding.themeCabinetWebActionShow.isChecked = show
        binding.themeCabinetWebActionOptions.visibility = if (show) View.VISIBLE else View.GONE
        if (show) refreshCabinetWebActionPreview()
    }

    private fun refreshCabinetWebActionPreview() {
        val btn = binding.themeCabinetWebActionPreviewBtn
        // If the preview button is not inside a FrameLayout, the method does nothing.
        val lp = btn.layoutParams as? FrameLayout.LayoutParams ?: return
        val h = CabinetWebChrome.topMarginPx(requireContext())
        val margin = (12 * resources.displayMetrics.density).toInt()
        // Top margin is 12dp plus half the web chrome height, with that half capped at 48dp. For
        // example, at density 2 with a 120px height: 24 + min(60, 96) = 84px; with 250px: 24 +
        // min(125, 96) = 120px.
        lp.topMargin = margin + (h * 0.5f).toInt().coerceAtMost((48 * resources.displayMetrics.density).toInt())
        btn.layoutParams = lp
    }

    /**
     * The stored value goes into the shared percent string, the same format used by the glass and
     * dim labels.
     */
    private fun updateCabinetWebActionTopLabel() {
        binding.themeCabinetWebActionTopValue.text =
            getString(R.string.theme_glass_percent, DataStore.cabinetWebActionTop)
    }

    /**
     * Builds the style, animation and font chip rows before attaching the size listener, so each
     * row already shows its stored choice.
     */
    private fun bindVpnButtonControls() {
        binding.themeVpnSize.progress = DataStore.vpnButtonSize
        updateVpnValueLabels()
        buildStyleChips()
        buildAnimationChips()
        buildFontChips()
        binding.themeVpnSize.setOnSeekBarChangeListener(
            simpleSeek {
                DataStore.vpnButtonSize = it
                updateVpnValueLabels()
                refreshVpnPreview()
            },
        )
    }

    @SuppressLint("UseKtx")
    private fun buildFontChips() {
        // Общий шрифт приложения: «Стандартный» или «Minecraft».
        binding.themeFontRow.removeAllViews()
        addChoiceChips(
            binding.themeFontRow,
            listOf(
                "standard" to getString(R.string.theme_font_standard),
                "minecraft" to getString(R.string.theme_font_minecraft),
            ),
            DataStore.appFont,
        ) {
            // Tapping the current font returns early, which avoids a pointless recreate.
            if (DataStore.appFont == it) return@addChoiceChips
            DataStore.appFont = it
            highlightChipRow(binding.themeFontRow, it)
            // Новый шрифт применяется при recreate().
            requireActivity().recreate()
        }
    }

    private fun buildAnimationChips() {
        binding.themeAnimationRow.removeAllViews()
        addChoiceChips(
            binding.themeAnimationRow,
            listOf(
                "standard" to getString(R.string.theme_animation_standard),
                "creeper" to getString(R.string.theme_animation_creeper),
            ),
            DataStore.connectAnimation,
        ) {
            DataStore.connectAnimation = it
            highlightChipRow(binding.themeAnimationRow, it)
            // Choosing the creeper animation plays it over the VPN preview at once as a
            // demonstration; "standard" only saves the value.
            if (it == "creeper") CreeperExplosion.play(requireActivity(), binding.themeVpnPreview)
        }
    }

    /**
     * Only TextView children are styled. A child whose tag equals selectedTag gets bold text, the
     * accent color and full opacity; every other child gets normal text, the home color and 0.82
     * alpha. A child with no tag, such as the add chip, is always styled as unselected.
     */
    private fun highlightChipRow(row: ViewGroup, selectedTag: String) {
        val selColor = Theme.resolveColor(requireContext(), R.color.incy_accent)
        val normColor = requireContext().getColor(R.color.modern_primary_on_home)
        val cardBg = ContextCompat.getDrawable(requireContext(), R.drawable.bg_incy_card)
        for (index in 0 until row.childCount) {
            (row.getChildAt(index) as? TextView)?.apply {
                val isSel = tag == selectedTag
                // Each chip gets its own mutated copy of the card drawable so the chips do not
                // share drawable state.
                background = cardBg?.constantState?.newDrawable()?.mutate()
                // The chip's first typeface is cached under the R.id.theme_font_row key, so later
                // bold or normal changes start from the original font and not from an already
                // bolded one.
                val font = getTag(R.id.theme_font_row) as? Typeface ?: typeface.also {
                    setTag(R.id.theme_font_row, it)
                }
                setTypeface(font, if (isSel) Typeface.BOLD else Typeface.NORMAL)
                setTextColor(if (isSel) selColor else normColor)
                alpha = if (isSel) 1f else 0.82f
            }
        }
    }

    @SuppressLint("UseKtx")
    private fun buildStyleChips() {
        binding.themeVpnStyleRow.removeAllViews()
        // Labels and values are paired by index. A label with no value at its index is skipped,
        // and extra values are ignored.
        val labels = resources.getStringArray(R.array.vpn_button_style_entries)
        val values = resources.getStringArray(R.array.vpn_button_style_values)
        val padH = (12 * resources.displayMetrics.density).toInt()
        val padV = (8 * resources.displayMetrics.density).toInt()
        // Pixel sizes come from dp times density; for example, at density 3 the side padding is
        // 36px and the gaps are 24px.
        val margin = (8 * resources.displayMetrics.density).toInt()
        labels.forEachIndexed { index, label ->
            val styleId = values.getOrNull(index) ?: return@forEachIndexed
            val chip = TextView(requireContext()).apply {
                text = label
                gravity = Gravity.CENTER
                setPadding(padH, padV, padH, padV)
                textSize = 13f
                tag = styleId
                setOnClickListener {
                    DataStore.vpnButtonStyle = styleId
                    highlightStyleChip(styleId)
                    refreshVpnPreview()
                    ViewPressAnimation.play(this)
                }
            }
            val lp = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { marginEnd = margin }
            binding.themeVpnStyleRow.addView(chip, lp)
        }
        // The custom-icon chip is added only after an icon has been saved; its tag "custom"
        // becomes the stored style when tapped.
        if (DataStore.customVpnIcon.isNotEmpty()) {
            val chip = TextView(requireContext()).apply {
                text = "Своя иконка"
                tag = "custom"
                setPadding(padH, padV, padH, padV)
                setOnClickListener {
                    DataStore.vpnButtonStyle = "custom"
                    highlightStyleChip("custom")
                    refreshVpnPreview()
                }
            }
            binding.themeVpnStyleRow.addView(chip)
        }
        // «+» в конце: выбрать свою картинку для кнопки VPN; обрезка — в IconCropActivity.
        val add = TextView(requireContext()).apply {
            text = "Добавить"
            setPadding(padH, padV, padH, padV)
            compoundDrawablePadding = (6 * resources.displayMetrics.density).toInt()
            val plus = ContextCompat.getDrawable(requireContext(), R.drawable.ic_baseline_add_24)
                ?.mutate()
            plus?.setTint(Theme.resolveColor(requireContext(), R.color.incy_accent))
            val sizePx = (20 * resources.displayMetrics.density).toInt()
            plus?.setBounds(0, 0, sizePx, sizePx)
            setCompoundDrawablesRelative(plus, null, null, null)
            contentDescription = "Добавить свою иконку кнопки VPN"
            // Opens the system content picker for any image type; the result arrives in
            // chooseIcon.
            setOnClickListener { chooseIcon.launch("image/*") }
        }
        binding.themeVpnStyleRow.addView(add)
        highlightStyleChip(DataStore.vpnButtonStyle)
    }

    /** Выбор картинки для своей иконки кнопки VPN. */
    private val chooseIcon = registerForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        if (uri != null) {
            // The picked uri is passed as the intent data with read permission granted, together
            // with the "vpn" kind extra for IconCropActivity.
            cropIcon.launch(
                android.content.Intent(requireContext(), IconCropActivity::class.java)
                    .setData(uri)
                    .putExtra("kind", "vpn")
                    .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
        }
    }

    /** После обрезки пересобираем чипы стиля и превью кнопки VPN. */
    private val cropIcon = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { _ ->
        if (_binding != null) {
            buildStyleChips()
            refreshVpnPreview()
        }
    }

    private fun highlightStyleChip(selectedStyleId: String) {
        highlightChipRow(binding.themeVpnStyleRow, selectedStyleId)
    }

    /**
     * The dim overlay is applied to the root on every drag step, so the effect shows while the
     * user drags.
     */
    private fun bindLightDimControls() {
        binding.themeLightDim.progress = DataStore.themeLightDim
        updateLightDimLabel()
        binding.themeLightDim.setOnSeekBarChangeListener(
            simpleSeek {
                DataStore.themeLightDim = it
                updateLightDimLabel()
                Theme.applyLightDimOverlay(binding.root)
            },
        )
    }

    private fun bindPurpleGlassTint() {
        binding.themePurpleApplyToGlass.isChecked = DataStore.liquidGlassApplyAccent
        // Turning the accent on or off re-tints the glass surfaces and forces the blur engine to
        // redraw with the new tint.
        binding.themePurpleApplyToGlass.setOnCheckedChangeListener { _, checked ->
            DataStore.liquidGlassApplyAccent = checked
            LiquidGlass.applySurfaces(binding.root)
            GlassBlurEngine.forceRefresh()
        }
    }

    private fun refreshLightDimControls() {
        // The dim controls appear only for appearance 2, which is the LIGHT card.
        val light = DataStore.themeAppearance == 2
        binding.themeLightDimControls.visibility = if (light) View.VISIBLE else View.GONE
    }

    /**
     * The tint row needs both a purple appearance and liquid glass. When shown, the switch is
     * resynced in case the value changed while it was hidden.
     */
    private fun refreshPurpleGlassTintRow() {
        val show = Theme.isPurpleAppearance() && Theme.usesLiquidGlass()
        binding.themePurpleGlassTintRow.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            binding.themePurpleApplyToGlass.isChecked = DataStore.liquidGlassApplyAccent
        }
    }

    private fun refreshVpnButtonControls() {
        // VPN button controls exist only for modern home styles, and the preview is redrawn only
        // when they are visible.
        val available = Theme.isModernHomeStyle()
        binding.themeVpnButtonControls.visibility = if (available) View.VISIBLE else View.GONE
        if (available) refreshVpnPreview()
    }

    /**
     * The preview is sized from the current size setting and always drawn in the Stopped state.
     */
    private fun refreshVpnPreview() {
        val size = VpnButtonTheme.sizePx(requireContext())
        binding.themeVpnPreview.layoutParams = binding.themeVpnPreview.layoutParams.apply {
            width = size
            height = size
        }
        val state = BaseService.State.Stopped
        VpnButtonTheme.foregroundRes(state)
        binding.themeVpnPreview.setImageDrawable(VpnButtonTheme.foregroundDrawable(requireContext(), state))
    }

    private fun refreshGlassControls() {
        val glass = Theme.usesLiquidGlass()
        binding.themeGlassControls.visibility = if (glass) View.VISIBLE else View.GONE
        // The FPS row needs both glass and live blur, so it can be hidden while the other glass
        // controls are visible.
        binding.themeGlassFpsControls.visibility =
            if (glass && io.nekohasekai.sagernet.widget.LiquidGlass.usesLiveBlur()) {
                View.VISIBLE
            } else {
                View.GONE
            }
        if (glass) {
            binding.themeGlassReduceLoad.isChecked = DataStore.liquidGlassReduceLoad
        }
    }

    private fun bindGlassSliders() {
        binding.themeGlassTransparency.progress = DataStore.liquidGlassTransparency
        binding.themeGlassBlur.progress = DataStore.liquidGlassBlur
        updateGlassValueLabels()
        // Transparency only re-tints surfaces, while blur also reruns applyDecorBackground,
        // because a blur of 0 switches the background path.
        binding.themeGlassTransparency.setOnSeekBarChangeListener(
            simpleSeek {
                DataStore.liquidGlassTransparency = it
                updateGlassValueLabels()
                LiquidGlass.applySurfaces(binding.root)
            },
        )
        binding.themeGlassBlur.setOnSeekBarChangeListener(
            simpleSeek {
                DataStore.liquidGlassBlur = it
                updateGlassValueLabels()
                applyDecorBackground()
                LiquidGlass.applySurfaces(binding.root)
                GlassBlurEngine.forceRefresh()
            },
        )
        binding.themeGlassReduceLoad.isChecked = DataStore.liquidGlassReduceLoad
        binding.themeGlassReduceLoad.setOnCheckedChangeListener { _, checked ->
            DataStore.liquidGlassReduceLoad = checked
            LiquidGlass.applySurfaces(binding.root)
            GlassBlurEngine.forceRefresh()
        }
        buildGlassFpsChips()
    }

    @SuppressLint("UseKtx")
    private fun buildGlassFpsChips() {
        binding.themeGlassFpsRow.removeAllViews()
        // Values are "30", "60", "90" and "120" with "N FPS" labels. The preselected chip comes
        // from normalizeFps, so if that value is not one of the four, no chip is highlighted.
        addChoiceChips(
            binding.themeGlassFpsRow,
            listOf(30, 60, 90, 120).map { it.toString() to "$it FPS" },
            GlassBlurEngine.normalizeFps().toString(),
        ) {
            // The chip values are always numeric; the fallback of 30 applies only if an unparsable
            // value reaches here.
            DataStore.liquidGlassFps = it.toIntOrNull() ?: 30
            highlightChipRow(binding.themeGlassFpsRow, it)
            GlassBlurEngine.forceRefresh()
        }
    }

    private fun updateGlassValueLabels() {
        binding.themeGlassTransparencyValue.text =
            getString(R.string.theme_glass_percent, DataStore.liquidGlassTransparency)
        binding.themeGlassBlurValue.text =
            getString(R.string.theme_glass_percent, DataStore.liquidGlassBlur)
    }

    private fun updateLightDimLabel() {
        binding.themeLightDimValue.text =
            getString(R.string.theme_glass_percent, DataStore.themeLightDim)
    }

    private fun updateVpnValueLabels() {
        binding.themeVpnSizeValue.text =
            getString(R.string.theme_glass_percent, DataStore.vpnButtonSize)
    }

    /**
     * Calls onChange only for user-driven changes, so setting progress in code never writes back
     * to DataStore.
     */
    private fun simpleSeek(onChange: (Int) -> Unit) = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            if (fromUser) onChange(progress)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {}
        override fun onStopTrackingTouch(seekBar: SeekBar?) {}
    }

    /**
     * options holds value-label pairs. The value is both the chip tag and the argument passed to
     * onPick, and selectedValue is highlighted once after all chips are added.
     */
    private fun addChoiceChips(
        row: ViewGroup,
        options: List<Pair<String, String>>,
        selectedValue: String,
        onPick: (String) -> Unit,
    ) {
        val padH = (12 * resources.displayMetrics.density).toInt()
        val padV = (8 * resources.displayMetrics.density).toInt()
        val margin = (8 * resources.displayMetrics.density).toInt()
        for ((value, label) in options) {
            val chip = TextView(requireContext()).apply {
                text = label
                gravity = Gravity.CENTER
                setPadding(padH, padV, padH, padV)
                textSize = 13f
                tag = value
                setOnClickListener {
                    // onPick runs before the press animation, so the saved setting and highlight
                    // change even if the callback recreates the activity.
                    onPick(value)
                    ViewPressAnimation.play(this)
                }
            }
            val lp = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { marginEnd = margin }
            row.addView(chip, lp)
        }
        highlightChipRow(row, selectedValue)
    }

    companion object {
        /**
         * Goes through fragment.binding, so it works only while that fragment's view exists;
         * onResume calls it from a post on the root view.
         */
        fun refreshAppearance(fragment: ThemeAppearanceFragment) {
            CustomPalette.apply(fragment.binding.root)
        }
    }

    /**
     * appearance is the number stored in DataStore.themeAppearance. The order of the constants is
     * not the numeric order: PURPLE is 4 and LIGHT and DARK are 2 and 3.
     */
    enum class ThemeDesignOption(val appearance: Int) {
        AUTO(0),
        GREEN(1),
        PURPLE(4),
        LIGHT(2),
        DARK(3),
    }
}
