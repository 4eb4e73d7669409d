package moe.matsuri.nb4a.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/** The row under the config editor (layout_edit_config); it holds no keys yet. */
class ExtendedKeyboard(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs)
