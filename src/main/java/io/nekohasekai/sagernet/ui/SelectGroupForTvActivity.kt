/*
 * Loads the non-ungrouped proxy groups on a background dispatcher and delivers one group's
 * universal link, either as an HTTP POST to a URL passed in the intent or by copying it to the
 * clipboard. Database and network work run off the main thread, while toasts and the dialog are
 * posted back with runOnUiThread. Each branch ends by calling finish(), so the activity closes
 * once a result, a cancel or an error has been shown.
 */
package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.widget.Toast
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.fmt.toUniversalLink
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 把群組連結發送到電視。
 *
 * ├─ 無群組資料 ↳ Toast
 * ├─ 有 receive_url 且只有一個群組 ↳ 直接以 POST 發送
 * ├─ 有 receive_url 且多個群組 ↳ 彈出群組挑選對話框，以 POST 發送所選群組
 * └─ 無 receive_url ↳ 彈出群組挑選對話框，把所選群組的連結複製到剪貼簿
 */
class SelectGroupForTvActivity : ThemedActivity() {

    companion object {
        /**
         * Intent extra key; when it is absent, getStringExtra returns null and the activity
         * switches to clipboard mode.
         */
        const val EXTRA_RECEIVE_URL = "receive_url"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val receiveUrl = intent.getStringExtra(EXTRA_RECEIVE_URL)

        // Reading from the database here keeps it off the main thread, which Room-style DAOs
        // normally reject.
        runOnDefaultDispatcher {
            // 從資料庫讀取所有群組，排除未分組的群組
            val candidates = SagerDatabase.groupDao.allGroups().filter { !it.ungrouped }
            // If every group is ungrouped or none exist, the list is empty: show a toast, finish,
            // and return so that no dialog is built.
            if (candidates.isEmpty()) {
                runOnUiThread {
                    Toast.makeText(
                        this@SelectGroupForTvActivity,
                        R.string.group_status_empty,
                        Toast.LENGTH_SHORT,
                    ).show()
                    finish()
                }
                return@runOnDefaultDispatcher
            }

            // 只有一則時跳過對話框直接發送
            if (receiveUrl != null && candidates.size == 1) {
                // single() cannot throw here because size == 1 was just checked.
                val link = toUniversalLink(candidates.single())
                sendLinkToTv(receiveUrl, link)
                return@runOnDefaultDispatcher
            }

            runOnUiThread {
                // 要求在 UI 執行緒中彈出對話框
                val items = candidates.map { it.displayName() }.toTypedArray()
                val builder = MaterialAlertDialogBuilder(this@SelectGroupForTvActivity).apply {
                    setTitle(R.string.select_group_to_send_tv)
                    if (receiveUrl != null) {
                        // 已給出接收網址：直接發給電視
                        setItems(items) { _, index ->
                            val link = toUniversalLink(candidates[index])
                            // Item clicks arrive on the UI thread, but sendLinkToTv blocks on
                            // network I/O, so it is moved back to the default dispatcher.
                            runOnDefaultDispatcher { sendLinkToTv(receiveUrl, link) }
                        }
                        setOnCancelListener {
                            finish()
                        }
                        setNegativeButton(android.R.string.cancel) { _, _ ->
                            finish()
                        }
                    } else {
                        // 未給出接收網址：把連結複製到剪貼簿
                        setItems(items) { _, index ->
                            val link = toUniversalLink(candidates[index])
                            // The boolean result picks the toast: a success hint or an export
                            // error.
                            val copied = SagerNet.trySetPrimaryClip(link)
                            Toast.makeText(
                                this@SelectGroupForTvActivity,
                                if (copied) R.string.copied_paste_on_tv
                                else R.string.action_export_err,
                                Toast.LENGTH_LONG,
                            ).show()
                            finish()
                        }
                        setOnCancelListener {
                            finish()
                        }
                        setNegativeButton(android.R.string.cancel) { _, _ ->
                            finish()
                        }
                    }
                }
                builder.create().apply {
                    // A touch outside the dialog counts as a cancel, so the cancel listener above
                    // still runs finish().
                    setCanceledOnTouchOutside(true)
                    show()
                }
            }
        }
    }

    /**
     * Blocks on execute(), so it must only be called from a background dispatcher; both call sites
     * in onCreate do this.
     */
    internal fun sendLinkToTv(receiveUrl: String, link: String) {
        try {
            // A new client is built for each send, and only the connect timeout is set.
            val client = okhttp3.OkHttpClient.Builder()
                .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                .build()
            val request = okhttp3.Request.Builder()
                .url(receiveUrl)
                .post(link.toRequestBody("text/plain; charset=utf-8".toMediaType()))
                .build()
            // use() closes the response. A non-2xx status such as 404 is turned into an exception
            // whose message, "HTTP 404", becomes the toast text.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw Exception("HTTP ${response.code}")
                }
            }
            runOnUiThread {
                Toast.makeText(this, R.string.tv_receive_sent, Toast.LENGTH_LONG).show()
                finish()
            }
        } catch (e: Exception) {
            // Both network failures and bad statuses end here; a null exception message falls back
            // to the import-error string.
            runOnUiThread {
                Toast.makeText(
                    this,
                    e.message ?: getString(R.string.action_import_err),
                    Toast.LENGTH_LONG,
                ).show()
                finish()
            }
        }
    }
}
