/*
 * Styles the toolbar and icons of editor screens. apply looks the appbar and toolbar up by id, so
 * it must run after the activity's content view is set. It installs the toolbar as the support
 * action bar and sets the title and a close icon as the up indicator. tintMenu and tintPreferences
 * recolor menu item icons and a preference tree, and they return immediately outside the modern
 * home style.
 */
package io.nekohasekai.sagernet.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.utils.Theme;

/**
 * Toolbar and icon styling for editor screens; the transparent background and the
 * icon tints only apply in the modern home style.
 */
public final class ModernEditorChrome {
  /**
   * The single shared instance. The constructor is private, so all callers go through INSTANCE.
   */
  public static final ModernEditorChrome INSTANCE = new ModernEditorChrome();

  private ModernEditorChrome() {
  }

  public final void apply(AppCompatActivity activity, int titleRes) {
    if (Theme.INSTANCE.isModernHomeStyle()) {
      activity.findViewById(android.R.id.content)
          .setBackgroundResource(Theme.INSTANCE.currentBackgroundRes());

      // The null checks on the appbar and toolbar let this work with layouts that lack either
      // view.
      View appbar = activity.findViewById(R.id.appbar);
      if (appbar != null) {
        appbar.setBackgroundColor(Color.TRANSPARENT);
      }

      Toolbar toolbar = activity.findViewById(R.id.toolbar);
      if (toolbar != null) {
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        toolbar.setTitleTextColor(
            ContextCompat.getColor(activity, R.color.modern_toolbar_title));
        Drawable ov = toolbar.getOverflowIcon();
        if (ov != null) {
          // mutate gives this drawable its own state, so the tint does not spread to other users
          // of the same drawable resource.
          Drawable o = ov.mutate();
          if (o != null) {
            o.setTint(
                ContextCompat.getColor(
                    activity, R.color.modern_toolbar_icon_tint));
          }
        }
      }
    }

    // The toolbar is looked up again outside the modern branch because action bar setup runs in
    // every style. A missing toolbar is passed to setSupportActionBar as null.
    Toolbar tb = activity.findViewById(R.id.toolbar);
    activity.setSupportActionBar(tb);

    Drawable navClose;
    if (Theme.INSTANCE.isModernHomeStyle()) {
      // Both branches load the same close icon. Only the modern branch tints it, and it tints a
      // mutated copy.
      navClose = ContextCompat.getDrawable(activity, R.drawable.ic_navigation_close);
      if (navClose != null) {
        navClose = navClose.mutate();
        if (navClose != null) {
          navClose.setTint(
              ContextCompat.getColor(
                  activity, R.color.modern_toolbar_icon_tint));
        }
      }
    } else {
      navClose = ContextCompat.getDrawable(activity, R.drawable.ic_navigation_close);
    }

    // Title and icon are only set when an action bar exists after setSupportActionBar.
    ActionBar actionBar = activity.getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(titleRes);
      actionBar.setDisplayHomeAsUpEnabled(true);
      // The close icon replaces the default up arrow on the home button.
      actionBar.setHomeAsUpIndicator(navClose);
    }
  }

  public final void tintMenu(Context context, Menu menu) {
    if (!Theme.INSTANCE.isModernHomeStyle()) {
      return;
    }
    int t = ContextCompat.getColor(context, R.color.modern_toolbar_icon_tint);
    // The loop walks only the menu's direct items. Icons inside submenus are not reached, and
    // items without an icon are skipped.
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      Drawable icon = item.getIcon();
      if (icon == null) {
        continue;
      }
      Drawable m = icon.mutate();
      if (m != null) {
        m.setTint(t);
      }
    }
  }

  public final void tintPreferences(Context context, Preference root) {
    if (!Theme.INSTANCE.isModernHomeStyle()) {
      return;
    }
    // Preferences use the nav icon tint, not the toolbar tint used by tintMenu.
    int t = ContextCompat.getColor(context, R.color.modern_nav_icon_tint);
    tintPreferencesWalk(t, root);
  }

  /**
   * Depth-first: tints the node's icon, then recurses into each child of a PreferenceGroup. A
   * screen with categories therefore has every nested icon tinted, down to any depth.
   */
  private static void tintPreferencesWalk(int tint, Preference pref) {
    Drawable icon = pref.getIcon();
    if (icon != null) {
      Drawable m = icon.mutate();
      if (m != null) {
        m.setTint(tint);
      }
    }
    if (pref instanceof PreferenceGroup) {
      PreferenceGroup g = (PreferenceGroup) pref;
      int n = g.getPreferenceCount();
      for (int i = 0; i < n; i++) {
        tintPreferencesWalk(tint, g.getPreference(i));
      }
    }
  }
}
