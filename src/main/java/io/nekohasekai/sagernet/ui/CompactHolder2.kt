/*
 * Second plain ViewHolder, which also just wraps its view and adds nothing.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class CompactHolder2(
    view: View,
) : RecyclerView.ViewHolder(view)
