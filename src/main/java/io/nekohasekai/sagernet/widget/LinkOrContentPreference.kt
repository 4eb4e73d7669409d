/*
 * Provides an EditTextPreference whose dialog checks the entered link as the user types. It
 * accepts blank text and content URIs, flags http links with a cleartext warning, and shows parse
 * errors from OkHttp's URL parser in the TextInputLayout.
 */
package io.nekohasekai.sagernet.widget

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.widget.EditText
import androidx.annotation.Keep
import androidx.core.content.res.TypedArrayUtils
import androidx.core.widget.addTextChangedListener
import androidx.preference.EditTextPreference
import com.google.android.material.textfield.TextInputLayout
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.readableMessage
import okhttp3.HttpUrl.Companion.toHttpUrl

@Keep
class LinkOrContentPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = TypedArrayUtils.getAttr(
        context, R.attr.editTextPreferenceStyle, android.R.attr.editTextPreferenceStyle,
    ),
    defStyleRes: Int = 0,
) : EditTextPreference(context, attrs, defStyleAttr, defStyleRes) {

    init {
        dialogLayoutResource = R.layout.layout_urltest_preference_dialog
        // The check runs once when the dialog binds, to cover any text already there, and again
        // after every edit.
        setOnBindEditTextListener { editText ->
            val textInputLayout = editText.rootView.findViewById<TextInputLayout>(R.id.input_layout)
            validate(editText, textInputLayout)
            editText.addTextChangedListener {
                validate(editText, textInputLayout)
            }
        }
    }

    companion object {

        private fun validate(editText: EditText, textInputLayout: TextInputLayout) {
            val url = editText.text
            if (url.isBlank()) {
                textInputLayout.isErrorEnabled = false
                return
            }

            try {
                // A content URI is accepted before the OkHttp parse, which would otherwise reject
                // it because its scheme is neither http nor https.
                if (Uri.parse(url.toString()).scheme == "content") {
                    textInputLayout.isErrorEnabled = false
                    return
                }
                // toHttpUrl throws for anything that is not a valid http or https URL, and the
                // catch below shows that exception's message as the error.
                val isHttp = url.toString().toHttpUrl().scheme.equals(
                    "http",
                    ignoreCase = true,
                )
                // An https link clears the error and an http link shows the cleartext warning.
                if (isHttp) {
                    textInputLayout.error = app.getString(R.string.cleartext_http_warning)
                    textInputLayout.isErrorEnabled = true
                } else {
                    textInputLayout.isErrorEnabled = false
                }
                if (url.contains("\n")) {
                    textInputLayout.error = "Unexpected new line"
                }
            } catch (e: Exception) {
                textInputLayout.error = e.readableMessage
                textInputLayout.isErrorEnabled = true
            }
        }

    }

}
