/*
 * Reads a JSON palette from DataStore and recolours a view tree with it. `values` parses the
 * stored string and caches the result until that string changes, and `color` and `flag` read from
 * the parsed object. `apply` sets a root background that depends on the connection state, then
 * `walk` goes through the tree depth-first, choosing palette keys by widget type and by resource
 * entry name. Two weak maps remember what was already painted, so repeated calls skip views whose
 * state has not changed. `put` writes a value and switches the appearance to this palette, which
 * is what makes `enabled` true.
 */
package io.nekohasekai.sagernet.utils

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.card.MaterialCardView
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.widget.ServiceButton
import java.util.WeakHashMap
import org.json.JSONObject

/**
 * Цвета пользовательской темы (appearance = 5).
 *
 * Значения лежат в [DataStore.customPalette] в виде JSON; [apply] красит ими дерево view.
 */
object CustomPalette {

    /**
     * `enabled` is true only while `DataStore.themeAppearance` equals this value, and `put` sets
     * it.
     */
    const val APPEARANCE = 5

    /** Настраиваемые поля: ключ → (название, цвет по умолчанию). */
    val fields: LinkedHashMap<String, Pair<String, String>> = linkedMapOf(
        "window" to ("Цвет окон" to "#24242C"),
        "card" to ("Цвет плашек" to "#24242C"),
        "card2" to ("Второй цвет плашек" to "#343440"),
        "backgroundOff" to ("Фон без подключения" to "#123C2C"),
        "backgroundOn" to ("Фон при подключении" to "#006B3B"),
        "button" to ("Цвет кнопок" to "#00E676"),
        "button2" to ("Второй цвет кнопок" to "#00C853"),
        "buttonOff" to ("Цвет выключенной кнопки" to "#FFFFFF"),
        "icon" to ("Цвет иконок" to "#00E676"),
        "icon2" to ("Второй цвет иконок" to "#90A4C8"),
        "text" to ("Цвет текста" to "#FFFFFF"),
        "border" to ("Цвет границ" to "#50505C"),
        "sent" to ("Цвет отправленных данных" to "#00E676"),
        "received" to ("Цвет принятых данных" to "#90A4C8"),
        "traffic1" to ("Цвет трафика" to "#00E676"),
        "traffic2" to ("Второй цвет трафика" to "#00C853"),
        "traffic3" to ("Третий цвет трафика" to "#76FF03"),
    )

    /**
     * The last raw string and its parsed form. The string is parsed again only when the stored one
     * differs from this copy.
     */
    private var cachedRaw = ""
    private var cached = JSONObject()

    // Сигнатура уже покрашенных view, чтобы не красить их повторно без изменений.
    private val applied = WeakHashMap<View, String>()
    /**
     * For each root target, stores the raw state and the drawable that `apply` set. The background
     * is then replaced only when the state changes or the view's background is no longer that same
     * object.
     */
    private val rootBackgrounds = WeakHashMap<View, Pair<String, Drawable>>()

    val enabled: Boolean
        get() = DataStore.themeAppearance == APPEARANCE

    /**
     * Malformed JSON gives an empty object, so every `color` call falls back to its default and
     * every `flag` call returns false.
     */
    private fun values(): JSONObject {
        val raw = DataStore.customPalette
        if (raw != cachedRaw) {
            cachedRaw = raw
            cached = try {
                JSONObject(raw)
            } catch (e: Throwable) {
                JSONObject()
            }
        }
        return cached
    }

    /**
     * Example: a stored "card" of "abc" makes `parseColor` throw, so the default "#24242C" is
     * returned. A key absent from `fields` falls back to "#00E676".
     */
    fun color(key: String): Int {
        val default = fields[key]?.second ?: "#00E676"
        return try {
            Color.parseColor(values().optString(key, default))
        } catch (e: Throwable) {
            Color.parseColor(default)
        }
    }

    /** Логический флаг палитры (например, включена ли переливка). */
    fun flag(key: String): Boolean = values().optBoolean(key, false)

    fun put(key: String, value: Any?) {
        // The object is copied through `toString` so the cached instance is not changed in place.
        // Because the new string differs from `cachedRaw`, the next `values` call parses it again.
        // `JSONObject.put` with a null value removes the key.
        DataStore.customPalette = JSONObject(values().toString()).put(key, value).toString()
        DataStore.themeAppearance = APPEARANCE
        if (!Theme.isModernHomeStyle()) DataStore.appTheme = 23
    }

    /**
     * Градиент из двух цветов палитры; при [twoTone] = false — заливка цветом [top].
     */
    fun gradient(top: String, bottom: String, twoTone: Boolean, radius: Float = 0f): GradientDrawable {
        // With `twoTone` false, two identical stops give a flat fill of `top` while keeping the
        // same drawable type.
        val stops = if (twoTone) {
            intArrayOf(color(top), color(bottom))
        } else {
            intArrayOf(color(top), color(top))
        }
        return GradientDrawable(GradientDrawable.Orientation.TL_BR, stops).apply {
            cornerRadius = radius
        }
    }

    /**
     * Joins the palette state with every property that `walk` writes: the background's constant
     * state, the text colour, the image drawable and its tint, and the card fill and stroke. Parts
     * that do not apply to the view's type become "null". If other code changes any of these
     * properties, the signature no longer matches and the view is painted again.
     */
    private fun signature(view: View, raw: String): String {
        val button = (view as? TextView)?.currentTextColor
        val icon = (view as? ImageView)?.let { "${it.drawable?.hashCode()}:${it.imageTintList?.defaultColor}" }
        val card = (view as? MaterialCardView)?.let { "${it.cardBackgroundColor.defaultColor}:${it.strokeColorStateList?.defaultColor}" }
        return "$raw:${view.background?.constantState?.hashCode()}:$button:$icon:$card"
    }

    /**
     * Красит [view] и его потомков; view с неизменной сигнатурой пропускаются.
     */
    private fun walk(view: View, raw: String) {
        if (applied[view] != signature(view, raw)) {
            // `getResourceEntryName` throws for views without a resource id, and the empty name
            // that results turns off every name-based rule below, including the whole ImageView
            // branch.
            val name = try {
                view.resources.getResourceEntryName(view.id)
            } catch (e: Throwable) {
                ""
            }

            // 20 dp converted to pixels; for example, a density of 2.75 gives 55 px.
            val radius = 20f * view.resources.displayMetrics.density
            var pending = false
            // The order of cases matters: SeekBar is a ProgressBar, so it must be tested first.
            // The text and background steps further down run regardless of which case matched
            // here, so a SwitchCompat, being a Button, also gets the text colour and the button
            // background.
            when {
                view is MaterialCardView -> {
                    view.setStrokeColor(ColorStateList.valueOf(color("border")))
                    view.setCardBackgroundColor(color("card"))
                    if (flag("cardGradient")) {
                        view.background = gradient("card", "card2", true, view.radius)
                    }
                }
                view is SwitchCompat -> {
                    // ColorStateList picks the first state set that matches. The empty set matches
                    // every state, so it must come after `state_checked`.
                    val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
                    view.thumbTintList = ColorStateList(
                        states,
                        intArrayOf(color("button"), color("buttonOff")),
                    )
                    view.trackTintList = ColorStateList(
                        states,
                        intArrayOf(color("button"), color("border")),
                    )
                }
                view is SeekBar -> {
                    view.progressTintList = ColorStateList.valueOf(color("button"))
                    view.thumbTintList = ColorStateList.valueOf(color("button"))
                }
                view is ProgressBar -> {
                    // Matches names such as "traffic_bar" but skips a "traffic_bar_container",
                    // which falls through to the indeterminate tint.
                    if (name.contains("traffic_bar") && !name.endsWith("container")) {
                        val colors = if (flag("trafficGradient")) {
                            intArrayOf(color("traffic1"), color("traffic2"), color("traffic3"))
                        } else {
                            intArrayOf(color("traffic1"), color("traffic1"))
                        }
                        val bar = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors).apply {
                            cornerRadius = radius
                        }
                        // Подложка полоски — цвет границ.
                        val drawable = LayerDrawable(
                            arrayOf(
                                ColorDrawable(color("border")),
                                ClipDrawable(bar, Gravity.START, ClipDrawable.HORIZONTAL),
                            ),
                        )
                        // These ids let ProgressBar find the progress layer and set the
                        // ClipDrawable's level from the progress value. The border-coloured layer
                        // stays unclipped behind it.
                        drawable.setId(0, android.R.id.background)
                        drawable.setId(1, android.R.id.progress)
                        view.progressDrawable = drawable
                    } else {
                        view.indeterminateTintList = ColorStateList.valueOf(color("button"))
                    }
                }
                view is ImageView && name.isNotEmpty() -> {
                    // Картинки с содержимым (превью, флаг, обои) не тонируются, иначе их
                    // закрасило бы одним цветом.
                    val content = listOf(
                        "preview", "flag", "wallpaper", "frost", "avatar",
                        "choice_image", "launcher", "icon_crop",
                    )
                    // ServiceButton is excluded even when its name passes the content filter.
                    if (content.none { name.contains(it) } && view !is ServiceButton) {
                        view.imageTintList = ColorStateList.valueOf(color("icon"))

                        // Переливка: рисунок перерисовывается в битмап и заливается шейдером через SRC_IN.
                        if (flag("iconGradient") && view.width > 0 && view.height > 0) {
                            view.drawable?.let { glyph ->
                                val bitmap = Bitmap.createBitmap(
                                    view.width,
                                    view.height,
                                    Bitmap.Config.ARGB_8888,
                                )
                                val canvas = Canvas(bitmap)
                                // `mutate` keeps the bounds change from reaching other drawables
                                // that share the same constant state.
                                glyph.mutate().also {
                                    it.setBounds(0, 0, view.width, view.height)
                                    it.draw(canvas)
                                }
                                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                                    shader = LinearGradient(
                                        0f,
                                        0f,
                                        view.width.toFloat(),
                                        view.height.toFloat(),
                                        color("icon"),
                                        color("icon2"),
                                        Shader.TileMode.CLAMP,
                                    )
                                    // SRC_IN keeps the gradient only where the glyph has pixels,
                                    // using the glyph's alpha.
                                    xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                                }
                                canvas.drawRect(0f, 0f, view.width.toFloat(), view.height.toFloat(), paint)
                                // The tint is cleared so that it does not flatten the gradient
                                // bitmap into one colour. The new bitmap changes the drawable part
                                // of the signature, which is recorded afterwards.
                                view.imageTintList = null
                                view.setImageBitmap(bitmap)
                            }
                        } else if (flag("iconGradient")) {
                            pending = true
                        }
                    }
                }
            }

            if (view is TextView) {
                // Speed labels are found by name; every other TextView, including buttons, gets
                // the "text" colour.
                val key = when {
                    name.contains("speed_up") -> "sent"
                    name.contains("speed_down") -> "received"
                    else -> "text"
                }
                view.setTextColor(color(key))
            }

            when {
                view is Button -> view.background = gradient("button", "button2", flag("buttonGradient"), radius)
                // Only views whose background is already a GradientDrawable and whose name
                // contains a surface word get the card fill.
                !(view is MaterialCardView) && view.background is GradientDrawable -> {
                    val surface = listOf("card", "group", "sheet", "overlay", "dialog", "container")
                    if (surface.any(name::contains)) {
                        // Полоса трафика красится отдельно.
                        if (!name.contains("traffic_bar"))
                        view.background = gradient("card", "card2", flag("cardGradient"), radius)
                    }
                }
            }

            if (name.contains("frost_wallpaper")) view.visibility = View.GONE

            // A pending view has its entry removed instead of stored, so it is never skipped on
            // the next pass.
            if (pending) applied.remove(view) else applied[view] = signature(view, raw)
        }

        // Children are visited even when the parent itself was skipped, because the signature
        // covers only that one view.
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) walk(view.getChildAt(index), raw)
        }
    }

    fun apply(root: View?) {
        if (!enabled || root == null) return

        // The connection state is appended to the palette string. A change in either one changes
        // every signature, so the whole tree is painted again.
        val raw = DataStore.customPalette + DataStore.serviceState.connected
        // Фон зависит от состояния подключения.
        val background = gradient("backgroundOff", "backgroundOn", flag("backgroundGradient"))
        // Без переливки фон — один цвет текущего состояния.
        if (!flag("backgroundGradient")) {
            background.setColor(
                color(
                    if (DataStore.serviceState.connected) "backgroundOn" else "backgroundOff",
                ),
            )
        }
        // Для android.R.id.content красится его первый ребёнок.
        val target = if (root.id == android.R.id.content && root is ViewGroup) {
            root.getChildAt(0) ?: root
        } else {
            root
        }
        val last = rootBackgrounds[target]
        // The identity check also restores the background when other code has replaced the
        // drawable, even if the state is unchanged.
        if (last?.first != raw || target.background !== last?.second) {
            target.background = background
            rootBackgrounds[target] = raw to background
        }
        walk(target, raw)
    }
}
