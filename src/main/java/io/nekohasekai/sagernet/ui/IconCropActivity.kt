package io.nekohasekai.sagernet.ui

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.widget.Toast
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
        val uri = intent.data ?: run {
            finish(); return
        }
        // A failed or throwing decode both end up as null, so an unreadable image shows a message
        // and closes the screen instead of crashing.
        val source = runCatching { decode(uri) }.getOrNull()
        if (source == null) {
            Toast.makeText(this, "Не удалось открыть изображение", Toast.LENGTH_LONG).show()
            finish(); return
        }
        // A missing kind means "vpn". In saveIcon, any value other than "vpn" takes the app-icon
        // branch, but only "app" shows the shortcut hint.
        val kind = intent.getStringExtra(EXTRA_KIND) ?: "vpn"

        binding = LayoutIconCropBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Шапку и нижнюю панель отодвигаем на системные инсеты; остальные отступы шапки сохраняем.
        binding.root.setBackgroundResource(Theme.currentBackgroundRes())
        // Paddings are set to fixed dp plus the bar size, not added to the current padding, so
        // repeated inset passes never accumulate.
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val bars = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars())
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
            insets
        }
        // Requests an inset pass so the listener runs for the initial layout.
        androidx.core.view.ViewCompat.requestApplyInsets(binding.root)

        ViewPressAnimation.setOnClick(binding.iconCropBack) { finish() }

        crop = CropSquare(this, source)
        binding.iconCropArea.addView(crop, android.widget.FrameLayout.LayoutParams(-1, -1))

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
                // Progress 0..300 maps to zoom 1.0..4.0; for example, 150 gives 2.5.
                max = 300
                progressTintList = android.content.res.ColorStateList.valueOf(accent)
                thumbTintList = android.content.res.ColorStateList.valueOf(accent)
                contentDescription = "Масштаб изображения"
                setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(s: android.widget.SeekBar, p: Int, f: Boolean) {
                        crop.apply { setZoom(1f + p / 100f); invalidate() }
                    }

                    override fun onStartTrackingTouch(s: android.widget.SeekBar) {}
                    override fun onStopTrackingTouch(s: android.widget.SeekBar) {}
                })
            },
            android.widget.LinearLayout.LayoutParams(-1, dp(48)),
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
                isFocusable = true; ViewPressAnimation.setOnClick(this) { saveIcon(kind) }
            },
        )
    }

    override fun snackbarInternal(text: CharSequence): Snackbar {
        return Snackbar.make(binding.root, text, Snackbar.LENGTH_LONG)
    }

    /**
     * Truncates toward zero, so 6dp at density 2.625 gives 15px.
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
            // Hardware bitmaps cannot be read pixel by pixel or drawn into a software Canvas, so a
            // software allocation is forced.
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
    } else {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This pass reads only the dimensions. The stream is consumed, so the second decode opens
        // it again.
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            null
        } else {
            opts.inSampleSize = 1
            // Doubles the sample size until the long side fits. For example, 5000px needs 4,
            // giving 1250px, which can end well under MAX_SIZE.
            while (max(opts.outWidth, opts.outHeight) / opts.inSampleSize > MAX_SIZE) {
                opts.inSampleSize *= 2
            }
            opts.inJustDecodeBounds = false
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        }
    }

    private fun saveIcon(kind: String) {
        val bitmap = crop.result()
        // There is one fixed file per kind, so saving again overwrites the previous icon.
        val file = File(filesDir, "custom-$kind-icon.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        if (kind == "vpn") {
            DataStore.customVpnIcon = file.absolutePath
            DataStore.vpnButtonStyle = "custom"
        } else {
            DataStore.customAppIcon = file.absolutePath
            DataStore.customAppIconActive = true
            // The settings above are already stored even when the launcher refuses the pinned
            // shortcut.
            if (!pinCustomAppIcon(this, bitmap)) {
                Toast.makeText(this, "Этот лаунчер не поддерживает добавление ярлыка", Toast.LENGTH_LONG).show()
            }
        }
        // Sent for both kinds so the home widget redraws with the current icon.
        sendBroadcast(Intent(this, VpnHomeWidget::class.java).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
        setResult(RESULT_OK)
        finish()
    }

    companion object {

        private const val EXTRA_KIND = "kind"

        private const val MAX_SIZE = 2048
    }
}
