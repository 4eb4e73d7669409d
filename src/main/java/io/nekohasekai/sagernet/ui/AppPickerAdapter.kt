package io.nekohasekai.sagernet.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckedTextView

/**
 * Rows of the route studio's app picker: (package name, label) pairs shown by label, checked while
 * the package is in [selected]. [fragment] is the studio that opened the picker.
 */
class AppPickerAdapter(
    context: Context,
    private val selected: MutableSet<String>,
    private val fragment: RouteFragment,
) : ArrayAdapter<Pair<String, String>>(context, android.R.layout.simple_list_item_multiple_choice) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = super.getView(position, convertView, parent) as CheckedTextView
        val (packageName, label) = getItem(position)!!
        row.text = label
        row.isChecked = packageName in selected
        return row
    }
}
