package io.nekohasekai.sagernet.ui

import android.content.res.Configuration
import android.os.Bundle
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.utils.Theme

/** Base of the app's screens: applies the chosen day/night mode, dialog theme and font. */
open class ThemedActivity(@LayoutRes contentLayoutId: Int = 0) : AppCompatActivity(contentLayoutId) {

    open val isDialog = false

    // The UI mode the screen was built with, until a configuration change replaces it.
    protected var uiMode = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        Theme.applyNightTheme()
        if (isDialog) setTheme(R.style.Theme_SagerNet_Dialog)
        Theme.applyFontOverlay(this)
        super.onCreate(savedInstanceState)
        uiMode = resources.configuration.uiMode
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        uiMode = newConfig.uiMode
    }

    fun snackbar(@StringRes resId: Int) = snackbar(getText(resId))

    fun snackbar(text: CharSequence) = snackbarInternal(text)

    internal open fun snackbarInternal(text: CharSequence): Snackbar =
        Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG)
}
