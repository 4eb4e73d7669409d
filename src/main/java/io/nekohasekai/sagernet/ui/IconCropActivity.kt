/*
 * Lets the user fit a picked image into a square, saves that square as a PNG and uses it either as
 * the VPN widget icon or as a pinned launcher shortcut. The activity decodes the image from the
 * intent's Uri with its long side capped and hands it to a CropSquare view. It then adds a zoom
 * SeekBar and a save button below that view. CropSquare keeps the zoom and drag offset and builds
 * one matrix from them for both drawing and result(), so the saved icon matches what the frame
 * showed. Saving writes the file, records its path in DataStore, pins a shortcut for the app kind,
 * asks VpnHomeWidget to update and finishes with RESULT_OK.
 */
package io.nekohasekai.sagernet.ui

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Toast
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.google.android.material.snackbar.Snackbar
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.databinding.LayoutIconCropBinding
import io.nekohasekai.sagernet.ktx.ViewPressAnimation
import io.nekohasekai.sagernet.utils.Theme
import io.nekohasekai.sagernet.widget.LiquidGlass
import io.nekohasekai.sagernet.widget.VpnHomeWidget
import java.io.File
import kotlin.math.max
import kotlin.math.min

/**
 * Полноэкранный редактор иконки. Пользователь вписывает изображение в квадрат и подбирает
 * масштаб, затем иконка сохраняется в приватное хранилище и подключается к виджету (VPN) либо
 * к лаунчеру как ярлык (иконка приложения).
 */
class IconCropActivity : ThemedActivity() {

    private lateinit var binding: LayoutIconCropBinding
    private lateinit var crop: CropSquare

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no image Uri there is nothing to crop, so the activity closes before inflating any
        // layout.
        val uri = intent.data ?: run {
            finish(); return
        }
        // runCatching turns a decoder exception into null, so an unreadable image ends in the same
        // toast-and-finish path as a null result.
        val source = runCatching { decode(uri) }.getOrNull()
        if (source == null) {
            Toast.makeText(this, "Не удалось открыть изображение", Toast.LENGTH_LONG).show()
            finish(); return
        }
        // Only "vpn" and "app" are compared later: "app" adds the shortcut hint, and saveIcon
        // treats anything other than "vpn" as the app icon.
        val kind = intent.getStringExtra(EXTRA_KIND) ?: "vpn"

        binding = LayoutIconCropBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Шапку и нижнюю панель отодвигаем на системные инсеты; остальные отступы шапки сохраняем.
        binding.root.setBackgroundResource(Theme.currentBackgroundRes())
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets ->
            applyInsets(this, v, insets)
        }
        androidx.core.view.ViewCompat.requestApplyInsets(binding.root)

        ViewPressAnimation.setOnClick(binding.iconCropBack) { finish() }

        // crop is assigned before the SeekBar is created, because the SeekBar's listener reads it.
        crop = CropSquare(this, source)
        binding.iconCropArea.addView(crop, android.widget.FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        val onBg = Theme.resolveColor(this, R.color.modern_primary_on_home)
        val onSurface = Theme.resolveColor(this, R.color.incy_text_secondary)
        val accent = Theme.accentColor(this)
        binding.iconCropControls.addView(
            android.widget.TextView(this).apply {
                text = "Перетащите изображение и настройте масштаб"
                textSize = 14f; setTextColor(onSurface); gravity = Gravity.CENTER
            },
        )
        binding.iconCropControls.addView(
            android.widget.SeekBar(this).apply {
                max = 300
                progressTintList = android.content.res.ColorStateList.valueOf(accent)
                thumbTintList = android.content.res.ColorStateList.valueOf(accent)
                contentDescription = "Масштаб изображения"
                setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(s: android.widget.SeekBar, p: Int, f: Boolean) {
                        // Progress 0..300 maps to zoom 1..4, so progress 150 gives zoom 2.5;
                        // setZoom re-clamps the drag offset and invalidate redraws at the new
                        // scale.
                        crop.apply { setZoom(1f + p / 100f); invalidate() }
                    }

                    override fun onStartTrackingTouch(s: android.widget.SeekBar) {}
                    override fun onStopTrackingTouch(s: android.widget.SeekBar) {}
                })
            },
            android.widget.LinearLayout.LayoutParams(MATCH_PARENT, dp(48)),
        )
        if (kind == "app") {
            binding.iconCropControls.addView(
                android.widget.TextView(this).apply {
                    text = "С выбранной иконкой будет создан ярлык TrueSlash на главном экране."
                    textSize = 13f; setTextColor(onSurface); setPadding(dp(8), dp(8), dp(8), dp(14))
                },
            )
        }
        binding.iconCropControls.addView(
            android.widget.TextView(this).apply {
                text = "Сохранить иконку"; textSize = 16f; gravity = Gravity.CENTER
                minimumHeight = dp(54)
                setTextColor(onBg)
                setBackgroundResource(LiquidGlass.cardRes())
                // The click goes through onCropViewReady to saveIcon with the kind read above.
                isFocusable = true; ViewPressAnimation.setOnClick(this) { onCropViewReady(this@IconCropActivity, kind, it) }
            },
        )
    }

    internal override fun snackbarInternal(text: CharSequence): Snackbar {
        return Snackbar.make(binding.root, text, Snackbar.LENGTH_LONG)
    }

    /**
     * Converts dp to pixels, truncating the fraction, e.g. 48 dp at density 2.75 gives 132.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /** Декодирует Uri в Bitmap, ограниченный по длинной стороне. */
    private fun decode(uri: Uri): Bitmap? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(contentResolver, uri)) { decoder, info, _ ->
            val scale = min(1.0, MAX_SIZE.toDouble() / max(info.size.width, info.size.height))
            decoder.setTargetSize(
                max(1, (info.size.width * scale).toInt()),
                max(1, (info.size.height * scale).toInt()),
            )
            // A software bitmap is required because CropSquare.result draws the source onto a
            // software Canvas, which can't take a hardware bitmap.
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
    } else {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The first pass reads only the bounds into opts; if no stream opens, the sizes stay
        // non-positive and the check below returns null.
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            null
        } else {
            opts.inSampleSize = 1
            // inSampleSize doubles until the long side divided by it fits MAX_SIZE: 4000 px needs
            // 2 (2000), and 9000 px needs 8 (1125).
            while (max(opts.outWidth, opts.outHeight) / opts.inSampleSize > MAX_SIZE) {
                opts.inSampleSize *= 2
            }
            opts.inJustDecodeBounds = false
            // The second pass decodes the pixels from a fresh stream, because the first stream was
            // already read through.
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        }
    }

    private fun saveIcon(kind: String) {
        val bitmap = crop.result()
        // There is one file per kind, so saving again overwrites the previous icon of that kind.
        val file = File(filesDir, "custom-$kind-icon.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        if (kind == "vpn") {
            DataStore.customVpnIcon = file.absolutePath
            DataStore.vpnButtonStyle = "custom"
        } else {
            // The path and flag are stored even when pinning fails below; in that case only a
            // toast reports the failure.
            DataStore.customAppIcon = file.absolutePath
            DataStore.customAppIconActive = true
            if (!pinCustomAppIcon(this, bitmap)) {
                Toast.makeText(this, "Этот лаунчер не поддерживает добавление ярлыка", Toast.LENGTH_LONG).show()
            }
        }
        // An explicit ACTION_APPWIDGET_UPDATE broadcast makes the VpnHomeWidget receiver run now
        // rather than at its next scheduled update.
        sendBroadcast(Intent(this, VpnHomeWidget::class.java).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
        // RESULT_OK tells the caller the icon was saved; the early finishes in onCreate leave the
        // default result.
        setResult(RESULT_OK)
        finish()
    }

    companion object {

        private const val EXTRA_KIND = "kind"

        private const val MAX_SIZE = 2048

        fun applyInsets(
            activity: IconCropActivity,
            view: View,
            insets: androidx.core.view.WindowInsetsCompat,
        ): androidx.core.view.WindowInsetsCompat = with(activity) {
            val bars = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars())
            // Only the header's top padding changes, to the system bar top plus 6 dp; the controls
            // get fixed 20 dp sides and the bottom bar height plus 20 dp.
            binding.iconCropHeader.setPadding(
                binding.iconCropHeader.paddingLeft,
                bars.top + dp(6),
                binding.iconCropHeader.paddingRight,
                binding.iconCropHeader.paddingBottom,
            )
            binding.iconCropControls.setPadding(
                dp(20), 0, dp(20),
                bars.bottom + dp(20),
            )
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }

        /** The save button's click: crops and stores the icon of [kind]. */
        fun onCropViewReady(activity: IconCropActivity, kind: String, view: View) = activity.saveIcon(kind)
    }
}

/**
 * Asks the launcher to pin a shortcut to the app with [icon]; false when the launcher can't pin
 * shortcuts or refuses.
 */
fun pinCustomAppIcon(context: Context, icon: Bitmap): Boolean {
    // Returns false straight away when the launcher can't pin shortcuts; saveIcon shows that as a
    // toast.
    if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) return false
    // The shortcut opens the app as its launcher entry does (the enabled icon alias).
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return false
    val shortcut = ShortcutInfoCompat.Builder(context, "custom-app-icon")
        .setShortLabel(context.getString(R.string.app_name))
        .setIcon(IconCompat.createWithBitmap(icon))
        .setIntent(launch)
        .build()
    // No callback intent is passed, so the result doesn't tell whether the user actually added the
    // shortcut.
    return ShortcutManagerCompat.requestPinShortcut(context, shortcut, null)
}

/**
 * The square the icon is cut from: at zoom 1 the image just covers it, [setZoom] enlarges it and
 * a drag moves it; [result] is what the square shows.
 */
class CropSquare(context: Context, private val source: Bitmap) : View(context) {

    /**
     * Zoom on top of the cover scale; at 1 the image's short side exactly fills the square.
     */
    private var zoom = 1f
    /**
     * dx and dy are the offset of the image centre from the view centre in view pixels, kept
     * inside the bounds that clamp sets.
     */
    private var dx = 0f
    private var dy = 0f
    /**
     * The touch position from the previous event, so each move adds only its own delta.
     */
    private var lastX = 0f
    private var lastY = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val frame = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 2 * resources.displayMetrics.density
    }

    fun setZoom(value: Float) {
        // Zooming out shrinks the image, so the offset is clamped again to keep the square
        // covered.
        zoom = value
        clamp(side(width, height))
    }

    /**
     * The square is 80% of the shorter view side: a 1080×1600 view gives 864.
     */
    private fun side(w: Int, h: Int) = min(w, h) * 0.8f

    /**
     * Scales the image's short side to the square's side, then multiplies by zoom: with side 864
     * and a 2048×1536 image, k = 864/1536 = 0.5625 at zoom 1.
     */
    private fun scale(side: Float) = side / min(source.width, source.height) * zoom

    // The image always covers the square, so a drag stops at its edges.
    private fun clamp(side: Float) {
        val k = scale(side)
        // Half of how far the scaled image reaches past the square; in the example the width 1152
        // gives maxX 144 and the height 864 gives maxY 0, so only horizontal drags move it.
        val maxX = max(0f, (source.width * k - side) / 2)
        val maxY = max(0f, (source.height * k - side) / 2)
        dx = dx.coerceIn(-maxX, maxX)
        dy = dy.coerceIn(-maxY, maxY)
    }

    private fun matrix(w: Int, h: Int) = Matrix().apply {
        val k = scale(side(w, h))
        setScale(k, k)
        // Puts the scaled image's centre at the view centre shifted by dx and dy; since the square
        // is centred too, offsets within clamp keep it covered.
        postTranslate(w / 2f - source.width * k / 2 + dx, h / 2f - source.height * k / 2 + dy)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_MOVE) {
            // Only moves shift the image; down events still update lastX and lastY below, so a new
            // drag starts from its touch-down point.
            dx += event.x - lastX
            dy += event.y - lastY
            clamp(side(width, height))
            invalidate()
        }
        lastX = event.x
        lastY = event.y
        // Returning true claims the gesture, so the view keeps getting move events after
        // ACTION_DOWN.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawBitmap(source, matrix(width, height), paint)
        val side = side(width, height)
        val left = (width - side) / 2
        val top = (height - side) / 2
        // The white outline marks the square; the image outside it is drawn as well.
        canvas.drawRect(left, top, left + side, top + side, frame)
    }

    /** The square's content, [OUT] pixels a side. */
    fun result(): Bitmap {
        // Before layout the view has no size; the output size stands in for it.
        val w = if (width > 0) width else OUT
        val h = if (height > 0) height else OUT
        val side = side(w, h)
        val out = Bitmap.createBitmap(OUT, OUT, Bitmap.Config.ARGB_8888)
        val m = matrix(w, h).apply {
            // Starting from the on-screen matrix, this moves the square's corner to the origin and
            // scales its side to OUT: with side 864 the factor is 0.5, giving the 432-pixel square
            // the frame showed.
            postTranslate(-(w - side) / 2, -(h - side) / 2)
            postScale(OUT / side, OUT / side)
        }
        Canvas(out).drawBitmap(source, m, paint)
        return out
    }

    companion object {
        /**
         * Edge length in pixels of the saved icon.
         */
        private const val OUT = 432
    }
}
