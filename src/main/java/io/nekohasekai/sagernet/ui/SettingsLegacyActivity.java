/*
 * Hosts SettingsAdvancedFragment as the whole content view. It commits only on first creation,
 * overrides the exit animation and supplies long snackbars anchored to the content view.
 */
package io.nekohasekai.sagernet.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;

import io.nekohasekai.sagernet.R;

/** Hosts the legacy settings fragment. */
public final class SettingsLegacyActivity extends ThemedActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the activity is being recreated and its fragment comes back by
        // itself, so a second commit would add another copy.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction record = fm.beginTransaction();
            record.replace(android.R.id.content, new SettingsAdvancedFragment());
            record.commitAllowingStateLoss();
        }
    }

    @Override
    public void finish() {
        // Only the closing activity animates, since the enter animation is zero.
        overridePendingTransition(0, R.anim.modern_activity_route_exit_right);
        super.finish();
    }

    @Override
    public Snackbar snackbarInternal$app_ossRelease(CharSequence text) {
        return Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG);
    }
}
