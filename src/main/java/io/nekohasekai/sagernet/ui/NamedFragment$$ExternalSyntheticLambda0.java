/*
 * A Kotlin Function0 that dispatches on an id to one of ten no-argument callbacks. Each callback
 * receives the single stored object, cast to its owner type. invoke returns whatever the chosen
 * callback returns, so the caller gets that value as a plain Object.
 */
package io.nekohasekai.sagernet.ui;

import androidx.appcompat.app.AlertDialog;

import kotlin.jvm.functions.Function0;

public final class NamedFragment$$ExternalSyntheticLambda0 implements Function0 {
    /**
     * Values 0 through 8 are matched explicitly. Every other value runs the
     * SettingsPreferenceFragment callback.
     */
    public final int $r8$classId;
    /**
     * Cast in each case to the owner type, for example NamedFragment for 0 and AlertDialog for 7.
     * A mismatch fails only when invoke is called.
     */
    public final Object f$0;

    public NamedFragment$$ExternalSyntheticLambda0(int i, Object obj) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override
    public final Object invoke() {
        // Unlike the click listeners, each branch returns its callback's result instead of
        // discarding it.
        switch (this.$r8$classId) {
            case 0:
                return NamedFragment.$r8$lambda$Vghkqf2ue31UKaNmTQUvvhthxHw((NamedFragment) this.f$0);
            case 1:
                return ModernServerPickerBottomSheet.PickerAdapter.$r8$lambda$cCp9sIhX8_YObEY5zGTpg2k7qmo((ModernServerPickerBottomSheet.PickerAdapter) this.f$0);
            case 2:
                return AppManagerActivity.$r8$lambda$cHNbePApBD3eXXGFR2Go2V7x_Bk((AppManagerActivity) this.f$0);
            case 3:
                return CabinetProjectsActivity.$r8$lambda$XjBD0UrY25tbiWNyKwwb_QeDs84((CabinetProjectsActivity) this.f$0);
            case 4:
                return GroupSettingsActivity.$r8$lambda$jL6DNtoAbZWUEzLtbEKhVZSEPow((GroupSettingsActivity) this.f$0);
            case 5:
                return ModernAddMenuBottomSheet.$r8$lambda$DJ9c_siuxGD5hvwZ6ltKu7eYBEE((ModernAddMenuBottomSheet) this.f$0);
            case 6:
                return RouteSettingsActivity.$r8$lambda$egwLOYP6RlflSg812KfcXSeGY7I((RouteSettingsActivity) this.f$0);
            case 7:
                return RouteStudioEditorKt.$r8$lambda$qpannIg7MRlE_pfD3DiKFwksjwQ((AlertDialog) this.f$0);
            case 8:
                return SettingsExtrasTogglesFragment.$r8$lambda$964LkkJxp5wbypn86K2_wB_ovlE((SettingsExtrasTogglesFragment) this.f$0);
            // Any id not listed above, such as 10 or -1, runs this callback and requires a
            // SettingsPreferenceFragment.
            default:
                return SettingsPreferenceFragment.$r8$lambda$Rpv6VPkQvyGd0mo328W9oWvBE2Y((SettingsPreferenceFragment) this.f$0);
        }
    }
}
