/*
 * Turns scanned or image-decoded QR text into one of three actions. Camera results come from
 * onScanResultCallback. Picked images come from onImagesPicked, whose decoded texts are joined by
 * newlines. Both go to onScanned. onScanned first checks for the fixed TV address or a bare http
 * IP address and opens SelectGroupForTvActivity. Otherwise it parses the text as proxy links on
 * the default dispatcher and either adds them to the import group or opens MainActivity with a
 * found subscription link. Each path ends the activity.
 */
package io.nekohasekai.sagernet.ui

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import com.google.zxing.Result
import com.king.zxing.CaptureActivity
import com.king.zxing.util.CodeUtils
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.group.RawUpdater
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.SubscriptionFoundException
import io.nekohasekai.sagernet.ktx.isIpAddress
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher

/**
 * Scans a QR code with the camera (layout_scanner), or reads the codes of images picked in the
 * gallery. Share links are imported; a subscription link opens the subscription import; the TV's
 * receive address (or the fixed trsl://tv-receive) leads to sending a group to the TV.
 */
class ScannerActivity : CaptureActivity() {

    /**
     * The capture library builds its screen from these layout and view ids.
     */
    override fun getLayoutId() = R.layout.layout_scanner
    override fun getPreviewViewId() = R.id.previewView
    override fun getViewfinderViewId() = R.id.viewfinderView
    override fun getFlashlightId() = R.id.ivFlashlight

    /**
     * Registered in a field initializer, so the launcher exists before the activity starts, as
     * result registration requires.
     */
    private val pickImages = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) {
        onImagesPicked(it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The button under the preview reads QR codes from images picked in the gallery.
        findViewById<View>(R.id.ivFlashlight).setOnClickListener { pickImages.launch("image/*") }
    }

    private fun onImagesPicked(images: List<Uri>) {
        if (images.isEmpty()) return
        // Stops camera analysis while the picked images are read.
        cameraScan?.setAnalyzeImage(false)
        runOnDefaultDispatcher {
            // Each image is read on its own; one that can't be opened or decoded, or that holds no
            // code, is skipped. For example, three images of which one is unreadable yield the
            // other two texts on separate lines.
            val text = images.mapNotNull { image ->
                runCatching {
                    contentResolver.openInputStream(image)!!.use { BitmapFactory.decodeStream(it) }
                        ?.let { CodeUtils.parseCode(it) }
                }.getOrNull()
            }.joinToString("\n")
            runOnUiThread {
                // If no image gave any text, the screen closes with the import error.
                if (text.isBlank()) {
                    Toast.makeText(this@ScannerActivity, R.string.action_import_err, Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    onScanned(text)
                }
            }
        }
    }

    override fun onScanResultCallback(result: Result): Boolean {
        onScanned(result.text)
        return true
    }

    private fun onScanned(text: String) {
        val uri = Uri.parse(text.trim())
        // Checked before the http rule, and the trimmed text must match exactly.
        if (text.trim() == "trsl://tv-receive") {
            startActivity(Intent(this, SelectGroupForTvActivity::class.java))
            finish()
            return
        }
        val host = uri.host.orEmpty()
        if (uri.scheme == "http" && uri.userInfo == null && uri.path.orEmpty().trimEnd('/').isEmpty() && host.isIpAddress()) {
            startActivity(
                Intent(this, SelectGroupForTvActivity::class.java)
                    .putExtra(SelectGroupForTvActivity.EXTRA_RECEIVE_URL, text.trim())
            )
            finish()
            return
        }
        runOnDefaultDispatcher {
            try {
                // Parsing and profile creation stay off the main thread; toasts go back through
                // runOnUiThread.
                val proxies = RawUpdater.parseRaw(text)
                if (proxies.isNullOrEmpty()) {
                    runOnUiThread {
                        Toast.makeText(this@ScannerActivity, R.string.no_proxies_found, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // All parsed profiles go into the one group chosen for imports.
                    val groupId = DataStore.selectedGroupForImport()
                    proxies.forEach { ProfileManager.createProfile(groupId, it) }
                    runOnUiThread {
                        Toast.makeText(
                            this@ScannerActivity,
                            resources.getQuantityString(R.plurals.added, proxies.size, proxies.size),
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                }
            } catch (e: SubscriptionFoundException) {
                // parseRaw signals a subscription link by throwing. MainActivity receives the link
                // as a VIEW intent.
                startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(e.link), this@ScannerActivity, MainActivity::class.java)
                )
            } catch (e: Exception) {
                Logs.w(e)
                runOnUiThread {
                    Toast.makeText(this@ScannerActivity, R.string.action_import_err, Toast.LENGTH_SHORT).show()
                }
            }
            // Runs after every branch, including the error and the subscription hand-off, so the
            // scanner closes once the text is handled.
            runOnUiThread { finish() }
        }
    }
}
