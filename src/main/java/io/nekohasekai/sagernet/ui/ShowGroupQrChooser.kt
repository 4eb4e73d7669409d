/*
 * Lets the user pick one group and shows a QR code dialog holding that group's universal link,
 * titled with its name. An empty list shows a snackbar instead of any dialog. Otherwise the
 * chooser style follows the home theme: a glass single-choice list for the modern style, or a
 * Material item list with a Cancel button.
 */
package io.nekohasekai.sagernet.ui

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.fmt.toUniversalLink
import io.nekohasekai.sagernet.ktx.showAllowingStateLoss
import io.nekohasekai.sagernet.utils.Theme
import io.nekohasekai.sagernet.widget.GlassDialogs
import io.nekohasekai.sagernet.widget.QRCodeDialog

fun showGroupQrChooser(groups: List<ProxyGroup>, activity: MainActivity) {
    if (groups.isEmpty()) {
        activity.snackbar(activity.getString(R.string.group_status_empty)).show()
        return
    }
    val groupNames = groups.map { it.displayName() }.toTypedArray()

    if (Theme.isModernHomeStyle()) {
        // The chosen index maps straight into groups, since groupNames was built from it in the
        // same order.
        GlassDialogs.showSingleChoice(activity, R.string.select_group_for_qr, groupNames, -1) { which ->
            val group = groups[which]
            QRCodeDialog(
                group.toUniversalLink(),
                group.displayName(),
            ).showAllowingStateLoss(activity.supportFragmentManager)
        }
    } else {
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.select_group_for_qr)
            .setItems(groupNames) { _, index ->
                val group = groups[index]
                QRCodeDialog(
                    group.toUniversalLink(),
                    group.displayName(),
                ).showAllowingStateLoss(activity.supportFragmentManager)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
