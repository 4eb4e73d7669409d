/*
 * Routes a dialog button click to one of three MainActivity handlers chosen by the stored integer,
 * passing the dialog and which through unchanged.
 */
package io.nekohasekai.sagernet.ui

import android.content.DialogInterface

class MainActivityLambda13(
    val `$activity`: MainActivity,
    val `$classId`: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Any id other than 0 or 1 falls through to the neutral handler.
        when (`$classId`) {
            0 -> MainActivity.onDialogPositive(`$activity`, dialog, which)
            1 -> MainActivity.onDialogNegative(`$activity`, dialog, which)
            else -> MainActivity.onDialogNeutral(`$activity`, dialog, which)
        }
    }
}
