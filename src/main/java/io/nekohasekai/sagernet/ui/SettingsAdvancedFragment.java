/*
 * Shows the settings screen in a toolbar layout with the theme's background and inset handling. It
 * places SettingsPreferenceFragment into the layout's settings container.
 */
package io.nekohasekai.sagernet.ui;

import android.os.Bundle;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.utils.Theme;
import io.nekohasekai.sagernet.widget.ListListener;

public final class SettingsAdvancedFragment extends ToolbarFragment {

    public SettingsAdvancedFragment() {
        super(R.layout.layout_config_settings);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The background comes from the current theme, and the listener applies window insets to
        // the list.
        view.setBackgroundResource(Theme.INSTANCE.currentBackgroundRes());
        ViewCompat.setOnApplyWindowInsetsListener(view, ListListener.INSTANCE);
        getToolbar().setTitle(R.string.settings);
        // Runs on every view creation with no saved-state check. Each time the view is built, a
        // new SettingsPreferenceFragment is committed into the container through the parent
        // fragment manager.
        FragmentManager fm = getParentFragmentManager();
        FragmentTransaction record = fm.beginTransaction();
        record.replace(R.id.settings, new SettingsPreferenceFragment());
        record.commitAllowingStateLoss();
    }
}
