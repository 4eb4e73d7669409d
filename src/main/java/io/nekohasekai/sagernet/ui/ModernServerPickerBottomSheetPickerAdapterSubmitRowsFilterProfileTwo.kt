/*
 * Another predicate, identical in logic, true only for Profile rows and false for null.
 */
package io.nekohasekai.sagernet.ui

internal object ModernServerPickerBottomSheetPickerAdapterSubmitRowsFilterProfileTwo : (Any?) -> Boolean {
    override fun invoke(row: Any?): Boolean {
        return row is ModernServerPickerBottomSheet.Row.Profile
    }
}
