/*
 * Shows the route studio help bottom sheet. The base class receives the sheet's layout, bindHeader
 * fills the header with a title, label and icon, and the subtitle row is then hidden.
 */
package io.nekohasekai.sagernet.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.ui.settings.BaseIncSettingsBottomSheet;

/** Help sheet for the route studio. */
public final class RouteStudioHelpSheet extends BaseIncSettingsBottomSheet {

    public RouteStudioHelpSheet() {
        super(R.layout.bottom_sheet_route_studio_help);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindHeader(
                view,
                R.string.route_studio_help_title,
                R.string.route_studio_title,
                R.drawable.ic_ios_route_studio
        );
        // This runs after bindHeader, so the subtitle stays hidden whatever bindHeader set on it.
        TextView subtitle = view.findViewById(R.id.sheet_subtitle);
        subtitle.setVisibility(View.GONE);
    }
}
