/*
 * Declares a bare RecyclerView view holder that only wraps the given item view.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal class ModernServerPickerBottomSheetPickerAdapterOnCreateViewHolderOne(
    itemView: View
) : RecyclerView.ViewHolder(itemView)
