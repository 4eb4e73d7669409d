package io.nekohasekai.sagernet.ui;

import android.os.Bundle;

import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;

import io.nekohasekai.sagernet.R;

public final class ThemeAppearanceActivity extends ThemedActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; after recreation the fragment manager restores the fragment, so
        // it is not added twice.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            BackStackRecord record = new BackStackRecord(fm);
            record.replace(new ThemeAppearanceFragment(), android.R.id.content);
            // true allows state loss, so the commit does not throw after state is saved.
            record.commitInternal(true);
        }
    }

    @Override
    public void finish() {
        // The revealed activity gets no enter animation; this one slides out to the right.
        overridePendingTransition(0, R.anim.modern_activity_route_exit_right);
        super.finish();
    }

    @Override
    public Snackbar snackbarInternal$app_ossRelease(CharSequence text) {
        return Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG);
    }
}
