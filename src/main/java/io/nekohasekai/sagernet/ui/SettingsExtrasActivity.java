/*
 * Hosts SettingsExtrasTogglesFragment as the whole content view and applies the screen background
 * colour to both the window and the content view. It also plays its own exit animation on finish
 * and anchors long snackbars to the content view.
 */
package io.nekohasekai.sagernet.ui;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;

import io.nekohasekai.sagernet.R;

/** 承载 {@link SettingsExtrasTogglesFragment}。 */
public final class SettingsExtrasActivity extends ThemedActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The colour is set on both the window and the content view. The null check skips the
        // content view when findViewById cannot find it.
        getWindow().setBackgroundDrawableResource(R.color.incy_screen_bg);
        View content = findViewById(android.R.id.content);
        if (content != null) {
            content.setBackgroundResource(R.color.incy_screen_bg);
        }
        // Skipped on recreation, when the fragment manager brings back the fragment it already
        // holds.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction record = fm.beginTransaction();
            record.replace(android.R.id.content, new SettingsExtrasTogglesFragment());
            record.commitAllowingStateLoss();
        }
    }

    @Override
    public void finish() {
        // Zero leaves the revealed screen still while this activity leaves with the named exit
        // animation.
        overridePendingTransition(0, R.anim.modern_activity_route_exit_right);
        super.finish();
    }

    @Override
    public Snackbar snackbarInternal$app_ossRelease(CharSequence text) {
        return Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG);
    }
}
