/*
 * A DialogFragment whose link and name live in its arguments bundle. The two-argument constructor
 * sets them, and onCreateView reads them back and builds the QR bitmap each time the view is
 * created.
 */
package io.nekohasekai.sagernet.widget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.king.zxing.util.CodeUtils
import io.nekohasekai.sagernet.databinding.DialogGlassQrBinding

/** Shows a link as a QR code, titled with a name. */
class QRCodeDialog() : DialogFragment() {

    /**
     * Values go into arguments rather than fields, because the framework restores arguments when
     * it recreates the dialog through the empty constructor.
     */
    constructor(link: String, name: String) : this() {
        arguments = bundleOf(KEY_LINK to link, KEY_NAME to name)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = DialogGlassQrBinding.inflate(inflater, container, false)
        val args = requireArguments()
        binding.glassQrTitle.text = args.getString(KEY_NAME)
        // The code takes 70% of the screen width, but never less than 256 px: a 1080 px wide
        // screen gives 756, and a 300 px one gives 256.
        val size = (resources.displayMetrics.widthPixels * 0.7f).toInt().coerceAtLeast(256)
        binding.glassQrImage.setImageBitmap(CodeUtils.createQRCode(args.getString(KEY_LINK)!!, size))
        binding.glassQrClose.setText(android.R.string.ok)
        binding.glassQrClose.setOnClickListener { dismissAllowingStateLoss() }
        return binding.root
    }

    companion object {
        private const val KEY_LINK = "link"
        private const val KEY_NAME = "name"
    }
}
