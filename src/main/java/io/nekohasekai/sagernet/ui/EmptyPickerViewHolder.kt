/*
 * Plain RecyclerView view holder wrapping a view, with no added state.
 */
package io.nekohasekai.sagernet.ui

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class EmptyPickerViewHolder(view: View) : RecyclerView.ViewHolder(view)
