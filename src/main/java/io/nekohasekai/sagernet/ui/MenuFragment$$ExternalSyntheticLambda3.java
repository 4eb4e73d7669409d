/*
 * A View.OnClickListener that dispatches to one of eighteen click handlers, each taking a single
 * captured value. Each instance holds an id and one Object. onClick casts the Object to the type
 * the selected handler needs and passes it along with the clicked view. Cases cover the drawer
 * footer, group and rule rows, several activities, a dialog, a toggle binding and a Function0
 * callback. A mismatch between the id and the stored object only shows up as a cast failure when
 * the view is clicked.
 */
package io.nekohasekai.sagernet.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import io.nekohasekai.sagernet.database.ProxyGroup;
import io.nekohasekai.sagernet.database.RuleEntity;
import io.nekohasekai.sagernet.databinding.LayoutSettingsToggleItemIosBinding;

import kotlin.jvm.functions.Function0;

public final class MenuFragment$$ExternalSyntheticLambda3 implements View.OnClickListener {
    /**
     * Values 0 to 16 are matched explicitly. Any other value goes to
     * ZapretManageActivity.onDownloadClick.
     */
    public final int $r8$classId;
    /**
     * The single captured value. Its required type depends on the id: MenuFragment for 0,
     * AlertDialog for 7, Function0 for 8.
     */
    public final Object f$0;

    public MenuFragment$$ExternalSyntheticLambda3(int i, Object obj) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0:
                // Id 0 opens a page in a custom tab using the fragment's context. requireContext
                // throws if the fragment is no longer attached when the click arrives.
                MenuFragment.onFooterClick((MenuFragment) this.f$0, view);
                return;
            case 1:
                ConfigurationFragment.GroupHeaderHolder.$r8$lambda$hbv9S8WPTl9mg65zSbEKeE_m5mg((ProxyGroup) this.f$0, view);
                return;
            case 2:
                ModernServerPickerBottomSheet.PickerAdapter.$r8$lambda$M0JmweW13JWNjIm7_WYwric8Y1I((ModernServerPickerBottomSheet.PickerAdapter) this.f$0, view);
                return;
            case 3:
                AppListActivity.$r8$lambda$m9sPgfc7OyEYMJgAmCAxXwvhR3A((AppListActivity) this.f$0, view);
                return;
            case 4:
                CabinetProjectsActivity.$r8$lambda$wgc6GqNZwzNRGv1KACgr9RwQumA((CabinetProjectsActivity) this.f$0, view);
                return;
            case 5:
                GroupFragment.GroupHolder.$r8$lambda$tQpL_RSeV3YJDlG__RmALnVsLoI((GroupFragment) this.f$0, view);
                return;
            case 6:
                GroupFragment.GroupHolder.$r8$lambda$uwjWIOt8bUwqg2c6cvRVJCuQnbA((GroupFragment.GroupHolder) this.f$0, view);
                return;
            case 7:
                MainActivity.$r8$lambda$G3iRvwPhjNSHfSvpSN4ZgmIznNc((AlertDialog) this.f$0, view);
                return;
            case 8:
                // Here the stored value is a no-argument Kotlin function rather than a screen or
                // data object.
                ModernAddMenuBottomSheet.$r8$lambda$_pyeLvTJW0MsSSCN_Zu5ooHzSWw((Function0) this.f$0, view);
                return;
            case 9:
                NetworkFragment.$r8$lambda$jZ4lYi0JFh8mFfUVZwUxXqVxgCk((NetworkFragment) this.f$0, view);
                return;
            case 10:
                RouteFragment.RuleAdapter.RuleHolder.$r8$lambda$RAtYnk6h6jqkeLTfB3TO6eej5A0((RouteFragment.RuleAdapter.RuleHolder) this.f$0, view);
                return;
            case 11:
                RouteFragment.RuleAdapter.RuleHolder.$r8$lambda$TG9ZpVN6ZkMSCBHF008bug9xt3o((RuleEntity) this.f$0, view);
                return;
            case 12:
                ScannerActivity.$r8$lambda$k9zCD6nwALfpBuWiCz3gPKXvzbY((ScannerActivity) this.f$0, view);
                return;
            case 13:
                SettingsExtrasTogglesFragment.$r8$lambda$DACArKmEHS4VJke9m3yE9lwNZy4((SettingsExtrasTogglesFragment) this.f$0, view);
                return;
            case 14:
                // The value here is a layout binding, not a fragment or activity, so the handler
                // works only with that binding's views.
                SettingsExtrasTogglesFragment.$r8$lambda$zooST3IWTtjlrrWhsGbCJCfb9ok((LayoutSettingsToggleItemIosBinding) this.f$0, view);
                return;
            case 15:
                // Id 15 starts the STUN test screen's click action on the stored activity.
                StunActivity.onTestClick((StunActivity) this.f$0, view);
                return;
            case 16:
                ToolbarFragment.$r8$lambda$h71SdFqi01lr5hBzQa3vEke4jvo((ToolbarFragment) this.f$0, view);
                return;
            default:
                // Any id not listed above, such as 18 or -1, lands here and must have been built
                // with a ZapretManageActivity.
                ZapretManageActivity.onDownloadClick((ZapretManageActivity) this.f$0, view);
                return;
        }
    }
}
