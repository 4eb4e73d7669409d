/*
 * One View.OnClickListener class serves sixteen click handlers that each need two captured values.
 * The id chosen at construction picks the case. onClick casts the two stored Objects to the types
 * that handler expects and forwards them with the clicked view. The handlers belong to the drawer,
 * the configuration and group lists, the server picker sheet, and the about, announce, route and
 * zapret screens. The casts are only checked when a click happens, so the objects given to the
 * constructor must match the types the id's case expects.
 */
package io.nekohasekai.sagernet.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.nekohasekai.sagernet.database.ProxyEntity;
import io.nekohasekai.sagernet.database.ProxyGroup;

import java.io.File;

public final class MenuFragment$$ExternalSyntheticLambda2 implements View.OnClickListener {
    /**
     * Picks the case in onClick. Values 0 to 14 are matched explicitly, and every other value
     * reaches the default ZapretManageActivity handler.
     */
    public final int $r8$classId;
    /**
     * Stored as Object so one class can carry arguments of any type. Each case casts it, for
     * example to MainActivity for id 0 or to ProxyEntity for id 1.
     */
    public final Object f$0;
    public final Object f$1;

    /**
     * The id comes first, then the two values in the order the selected handler receives them.
     */
    public MenuFragment$$ExternalSyntheticLambda2(int i, Object obj, Object obj2) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
    }

    @Override
    public final void onClick(View view) {
        // If an id is paired with objects of the wrong types, a ClassCastException is thrown here
        // when the view is clicked, not when the listener is built.
        switch (this.$r8$classId) {
            case 0:
                // Id 0: the first value is the activity and the second is the drawer row, whose
                // view id names the screen to open.
                MenuFragment.onFolderItemClick((MainActivity) this.f$0, (LinearLayout) this.f$1, view);
                return;
            case 1:
                ConfigurationFragment.FlatProfileHolder.$r8$lambda$opAebynpNz3FmIF2KrVHhrtt7T8((ProxyEntity) this.f$0, (ConfigurationFragment.FlatProfileHolder) this.f$1, view);
                return;
            case 2:
                ModernCompactHomeController.CompactAdapter.$r8$lambda$Vgx61JaLZvnqb7uHINgRIEG9AVU((ProxyGroup) this.f$0, (ModernCompactHomeController.CompactAdapter) this.f$1, view);
                return;
            case 3:
                ModernServerPickerBottomSheet.PickerAdapter.$r8$lambda$S1_RjLZS_ItfNJzOsAFP_OfMq90((ModernServerPickerBottomSheet) this.f$0, (ProxyEntity) this.f$1, view);
                return;
            case 4:
                ModernServerPickerBottomSheet.PickerAdapter.$r8$lambda$1OORcS8tuKOpYqbi8vNjEGUbO80((ProxyEntity) this.f$0, (ModernServerPickerBottomSheet.PickerAdapter) this.f$1, view);
                return;
            case 5:
                ModernServerPickerBottomSheet.PickerAdapter.$r8$lambda$IPj4NJI23jSFNGzrwUgdOj10AMA((ModernServerPickerBottomSheet.Row.Header) this.f$0, (ModernServerPickerBottomSheet.PickerAdapter) this.f$1, view);
                return;
            case 6:
                AboutFragment.AboutContent.$r8$lambda$iAotY3Lc_jcAvWA3J_IUgz7SzpA((Context) this.f$0, (String) this.f$1, view);
                return;
            case 7:
                ConfigurationFragment.GroupFragment.ConfigurationHolder.$r8$lambda$mwLf_YAEXrvQfiR3QGk5g6M5gFE((ProxyEntity) this.f$0, (ConfigurationFragment.GroupFragment.ConfigurationHolder) this.f$1, view);
                return;
            case 8:
                ConfigurationFragment.GroupFragment.ConfigurationHolder.$r8$lambda$P09lSiA2OJ_yNWXuq_fpoWd42dI((ConfigurationFragment.GroupFragment) this.f$0, (String) this.f$1, view);
                return;
            case 9:
                // Cases 9 and 10 put the GroupFragment first, while case 14 puts the holder first
                // and the fragment second. Constructor arguments must follow each case's own
                // order.
                GroupFragment.GroupHolder.$r8$lambda$88bjuANDrN2Ilbyt6s5_i5rmfOs((GroupFragment) this.f$0, (ProxyGroup) this.f$1, view);
                return;
            case 10:
                GroupFragment.GroupHolder.$r8$lambda$QeTqBMP5kJXukSiLy72kL0IhO18((GroupFragment) this.f$0, (GroupFragment.GroupHolder) this.f$1, view);
                return;
            case 11:
                MainActivity.$r8$lambda$N1L8MnbuphLpzneZ5PuyPHAOHzw((MainActivity) this.f$0, (ImageButton) this.f$1, view);
                return;
            case 12:
                MainActivity.$r8$lambda$yp_5yvIg3YBh9KEAMryfZjzva2I((MainActivity) this.f$0, (TextView) this.f$1, view);
                return;
            case 13:
                ModernAnnounceSheet.$r8$lambda$DRGmjM5lmfAAhIPFnERmMtk6zzY((ModernAnnounceSheet) this.f$0, (String) this.f$1, view);
                return;
            case 14:
                // The holder is the first value here and the RouteFragment the second.
                RouteFragment.RuleAdapter.RuleHolder.$r8$lambda$gQFawO_l94UXf2TytsdinjjLj5o((RouteFragment.RuleAdapter.RuleHolder) this.f$0, (RouteFragment) this.f$1, view);
                return;
            default:
                // The default case expects a ZapretManageActivity and a File, so any unmatched id
                // must be built with those two objects.
                ZapretManageActivity.onStrategyClick((ZapretManageActivity) this.f$0, (File) this.f$1, view);
                return;
        }
    }
}
