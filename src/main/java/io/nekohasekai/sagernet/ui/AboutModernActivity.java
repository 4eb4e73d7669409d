/*
 * Hosts the about fragment as the whole content area and slides the screen out to the right when
 * it closes; snackbars are anchored to the root content view.
 */
package io.nekohasekai.sagernet.ui;

import android.os.Bundle;

import com.google.android.material.snackbar.Snackbar;

import io.nekohasekai.sagernet.R;

/**
 * Хост фрагмента {@link AboutModernFragment} на новом дизайне; при закрытии экран уходит вправо.
 */
public final class AboutModernActivity extends ThemedActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the existing one, and replacing it again would throw away the restored state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AboutModernFragment())
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void finish() {
        // Passing 0 as the enter animation leaves the screen underneath without its own animation.
        overridePendingTransition(0, R.anim.modern_activity_route_exit_right);
        super.finish();
    }

    // Snackbar прикрепляем к контенту.
    @Override
    public Snackbar snackbarInternal$app_ossRelease(CharSequence text) {
        return Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG);
    }
}
