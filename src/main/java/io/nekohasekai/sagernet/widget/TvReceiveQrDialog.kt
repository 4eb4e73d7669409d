/*
 * Shows a URL on a TV as both a QR code and plain text. The URL arrives only through newInstance's
 * arguments, and any dismissal is reported to the hosting MainActivity.
 */
package io.nekohasekai.sagernet.widget

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.king.zxing.util.CodeUtils
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.databinding.LayoutTvReceiveQrBinding
import io.nekohasekai.sagernet.ui.MainActivity

/** On a TV: the QR of the local receive address a phone sends a link to; closing it stops the server. */
class TvReceiveQrDialog : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = LayoutTvReceiveQrBinding.inflate(inflater, container, false)
        // The !! throws if the dialog was created without newInstance.
        val url = requireArguments().getString(KEY_URL)!!
        binding.tvReceiveTitle.setText(R.string.scan_to_send_to_tv)
        // The code takes half the screen height, but never less than 256 px: 1080 px tall gives
        // 540, and 400 px gives 256.
        val size = (resources.displayMetrics.heightPixels * 0.5f).toInt().coerceAtLeast(256)
        binding.tvReceiveQrImage.setImageBitmap(CodeUtils.createQRCode(url, size))
        binding.tvReceiveInstruction.text = url
        binding.tvReceiveClose.setText(android.R.string.cancel)
        binding.tvReceiveClose.setOnClickListener { dismissAllowingStateLoss() }
        // Focus starts on the close button so that D-pad input lands on it first.
        binding.tvReceiveClose.requestFocus()
        return binding.root
    }

    /**
     * onDismiss runs however the dialog closes, by the Cancel button or by back. The report is
     * skipped when the host is not a MainActivity.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        (activity as? MainActivity)?.onTvReceiveDialogDismissed()
    }

    companion object {
        private const val KEY_URL = "url"

        fun newInstance(url: String) = TvReceiveQrDialog().apply { arguments = bundleOf(KEY_URL to url) }
    }
}
