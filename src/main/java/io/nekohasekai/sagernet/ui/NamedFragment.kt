package io.nekohasekai.sagernet.ui

import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

/** A page with a title, as the tools pager shows them. */
abstract class NamedFragment(@LayoutRes contentLayoutId: Int) : Fragment(contentLayoutId) {

    val name by lazy { name0() }

    protected abstract fun name0(): String
}
