/*
 * Hosts the app icon fragment as the whole content area and slides the screen out to the right
 * when it closes; snackbars are anchored to the root content view.
 */
package io.nekohasekai.sagernet.ui;

import android.os.Bundle;

import com.google.android.material.snackbar.Snackbar;

import io.nekohasekai.sagernet.R;

/**
 * Экран выбора иконки приложения: хост фрагмента {@link AppIconFragment}; при закрытии экран уходит
 * вправо.
 */
public final class AppIconActivity extends ThemedActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added only on a fresh start, so a restored fragment is not replaced and its state is
        // kept after recreation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AppIconFragment())
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void finish() {
        // The enter animation is 0, so only this screen moves and the one beneath appears without
        // animation.
        overridePendingTransition(0, R.anim.modern_activity_route_exit_right);
        super.finish();
    }

    // Снэкбар над контентом.
    @Override
    public Snackbar snackbarInternal$app_ossRelease(CharSequence text) {
        return Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG);
    }
}
