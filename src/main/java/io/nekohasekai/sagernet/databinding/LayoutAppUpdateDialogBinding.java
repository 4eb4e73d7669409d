/*
 * Binds R.layout.layout_app_update_dialog, rooted in a FrameLayout, to ten typed final fields.
 * They cover two LinearLayouts, two MaterialButtons, an ImageButton, four TextViews and a
 * NestedScrollView. Both inflate overloads create the tree and pass it to bind. bind looks the ten
 * ids up in alphabetical order, then either calls the private constructor with all of them or
 * throws NullPointerException naming the first absent id. Nothing here sets text, listeners or
 * visibility; the fields are only references into the tree.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutAppUpdateDialogBinding implements ViewBinding {
  /**
   * Set from the view bind received, cast to FrameLayout after all lookups succeed.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout updateActions;

  @NonNull
  public final MaterialButton updateCancel;

  @NonNull
  public final LinearLayout updateCard;

  @NonNull
  public final TextView updateChangelog;

  @NonNull
  public final TextView updateChangelogMore;

  /**
   * Typed as the androidx NestedScrollView, so the layout must use that class, or a subclass,
   * under update_changelog_scroll for the cast to succeed.
   */
  @NonNull
  public final NestedScrollView updateChangelogScroll;

  @NonNull
  public final MaterialButton updateInstall;

  /**
   * A plain ImageButton. An AppCompatImageButton in the layout would still pass the cast, since it
   * extends ImageButton.
   */
  @NonNull
  public final ImageButton updateSettings;

  @NonNull
  public final TextView updateTitle;

  @NonNull
  public final TextView updateVersions;

  /**
   * Private; the argument order matches the lookup order in bind, and bind passes only non-null
   * views.
   */
  private LayoutAppUpdateDialogBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout updateActions, @NonNull MaterialButton updateCancel,
      @NonNull LinearLayout updateCard, @NonNull TextView updateChangelog,
      @NonNull TextView updateChangelogMore, @NonNull NestedScrollView updateChangelogScroll,
      @NonNull MaterialButton updateInstall, @NonNull ImageButton updateSettings,
      @NonNull TextView updateTitle, @NonNull TextView updateVersions) {
    this.rootView = rootView;
    this.updateActions = updateActions;
    this.updateCancel = updateCancel;
    this.updateCard = updateCard;
    this.updateChangelog = updateChangelog;
    this.updateChangelogMore = updateChangelogMore;
    this.updateChangelogScroll = updateChangelogScroll;
    this.updateInstall = updateInstall;
    this.updateSettings = updateSettings;
    this.updateTitle = updateTitle;
    this.updateVersions = updateVersions;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAppUpdateDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no container layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutAppUpdateDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so LayoutInflater returns the FrameLayout itself for bind. Manual
    // attaching afterwards needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_app_update_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutAppUpdateDialogBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Lookups run from update_actions to update_versions. A view with the right id but the wrong
      // class throws ClassCastException at its cast rather than reaching the message below.
      id = R.id.update_actions;
      LinearLayout updateActions = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (updateActions == null) {
        break missingId;
      }

      id = R.id.update_cancel;
      MaterialButton updateCancel = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (updateCancel == null) {
        break missingId;
      }

      id = R.id.update_card;
      LinearLayout updateCard = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (updateCard == null) {
        break missingId;
      }

      id = R.id.update_changelog;
      TextView updateChangelog = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (updateChangelog == null) {
        break missingId;
      }

      id = R.id.update_changelog_more;
      TextView updateChangelogMore = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (updateChangelogMore == null) {
        break missingId;
      }

      id = R.id.update_changelog_scroll;
      NestedScrollView updateChangelogScroll = (NestedScrollView) ViewBindings.findChildViewById(rootView, id);
      if (updateChangelogScroll == null) {
        break missingId;
      }

      id = R.id.update_install;
      MaterialButton updateInstall = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (updateInstall == null) {
        break missingId;
      }

      id = R.id.update_settings;
      ImageButton updateSettings = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (updateSettings == null) {
        break missingId;
      }

      id = R.id.update_title;
      TextView updateTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (updateTitle == null) {
        break missingId;
      }

      id = R.id.update_versions;
      TextView updateVersions = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (updateVersions == null) {
        break missingId;
      }

      // Reached only when all ten lookups found a view; the cast assumes the top element is a
      // FrameLayout.
      return new LayoutAppUpdateDialogBinding((FrameLayout) rootView, updateActions, updateCancel,
          updateCard, updateChangelog, updateChangelogMore, updateChangelogScroll, updateInstall,
          updateSettings, updateTitle, updateVersions);
    }
    // Example: if update_install is the first absent id, the six lookups before it succeeded.
    // update_settings, update_title and update_versions are never tried, and the message names
    // update_install.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
