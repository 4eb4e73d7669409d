package io.nekohasekai.sagernet.widget

import android.text.TextUtils
import android.widget.TextView

/** Shortens an announcement to [maxLines] with a trailing ellipsis; Int.MAX_VALUE shows it whole. */
object AnnounceFade {
    fun apply(textView: TextView, maxLines: Int) {
        textView.maxLines = maxLines
        textView.ellipsize = if (maxLines == Int.MAX_VALUE) null else TextUtils.TruncateAt.END
    }
}
