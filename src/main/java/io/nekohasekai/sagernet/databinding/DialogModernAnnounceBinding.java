/*
 * Gives typed access to six views of the dialog_modern_announce layout: caption, page, title,
 * support and main text views, plus a NestedScrollView. The root is a LinearLayout. inflate
 * creates the view tree and passes it to bind. bind looks each view up by ID under that root and
 * builds the binding only if every lookup succeeds. Otherwise it throws a NullPointerException
 * naming the first ID that failed. The returned object does nothing but hold these references, so
 * any text or scrolling logic lives in the code that uses it.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

/**
 * Construction goes only through bind, so a caller never sees a partially filled binding.
 */
public final class DialogModernAnnounceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView announceSheetCaption;

  @NonNull
  public final TextView announceSheetPage;

  /**
   * The scroll container is exposed separately from the text views, so callers can control
   * scrolling, such as the scroll position, independently of the text.
   */
  @NonNull
  public final NestedScrollView announceSheetScroll;

  @NonNull
  public final TextView announceSheetSupport;

  @NonNull
  public final TextView announceSheetText;

  @NonNull
  public final TextView announceSheetTitle;

  private DialogModernAnnounceBinding(@NonNull LinearLayout rootView,
      @NonNull TextView announceSheetCaption, @NonNull TextView announceSheetPage,
      @NonNull NestedScrollView announceSheetScroll, @NonNull TextView announceSheetSupport,
      @NonNull TextView announceSheetText, @NonNull TextView announceSheetTitle) {
    this.rootView = rootView;
    this.announceSheetCaption = announceSheetCaption;
    this.announceSheetPage = announceSheetPage;
    this.announceSheetScroll = announceSheetScroll;
    this.announceSheetSupport = announceSheetSupport;
    this.announceSheetText = announceSheetText;
    this.announceSheetTitle = announceSheetTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogModernAnnounceBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the returned root is detached and has no layout parameters from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogModernAnnounceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so that attachment is decided by the flag below; with
    // attachToParent true, parent must not be null or addView throws.
    View root = inflater.inflate(R.layout.dialog_modern_announce, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogModernAnnounceBinding bind(@NonNull View rootView) {
    int id;
    // Six lookups run in a fixed order, and the first null ends the block. Example: if only
    // announce_sheet_text is absent, the caption, page, scroll and support lookups succeed, and
    // the block exits with id equal to announce_sheet_text.
    missingId: {
      id = R.id.announce_sheet_caption;
      TextView announceSheetCaption = ViewBindings.findChildViewById(rootView, id);
      if (announceSheetCaption == null) {
        break missingId;
      }

      id = R.id.announce_sheet_page;
      TextView announceSheetPage = ViewBindings.findChildViewById(rootView, id);
      if (announceSheetPage == null) {
        break missingId;
      }

      id = R.id.announce_sheet_scroll;
      // The scroll view is fetched by ID like the text views, through the same generic lookup,
      // which infers the NestedScrollView type from the assignment.
      NestedScrollView announceSheetScroll = ViewBindings.findChildViewById(rootView, id);
      if (announceSheetScroll == null) {
        break missingId;
      }

      id = R.id.announce_sheet_support;
      TextView announceSheetSupport = ViewBindings.findChildViewById(rootView, id);
      if (announceSheetSupport == null) {
        break missingId;
      }

      id = R.id.announce_sheet_text;
      TextView announceSheetText = ViewBindings.findChildViewById(rootView, id);
      if (announceSheetText == null) {
        break missingId;
      }

      id = R.id.announce_sheet_title;
      TextView announceSheetTitle = ViewBindings.findChildViewById(rootView, id);
      if (announceSheetTitle == null) {
        break missingId;
      }

      // Reached only after all six checks pass; the cast needs the layout's root to be a
      // LinearLayout, or ClassCastException is thrown.
      return new DialogModernAnnounceBinding((LinearLayout) rootView, announceSheetCaption,
          announceSheetPage, announceSheetScroll, announceSheetSupport, announceSheetText,
          announceSheetTitle);
    }
    // Only a failed required lookup reaches here; id holds that view's ID, which becomes its
    // readable name in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
