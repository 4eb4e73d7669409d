/*
 * Plain ViewHolder that only wraps the given view for the compact list.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class CompactHolder1(
    view: View,
) : RecyclerView.ViewHolder(view)
