/*
 * Binds layout_group_list, a LinearLayout holding a group tab strip, a ViewPager2 for group pages,
 * a flat fast-scroll configuration list, and two cards with text, one for an announcement and one
 * for an empty-state hint. inflate creates the tree detached and adds it to parent only on
 * request, then bind resolves the seven children by id and throws naming the first missing one.
 * The fields are final, so each binding stays tied to the tree it was built from.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.tabs.TabLayout;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class LayoutGroupListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialCardView announceCard;

  @NonNull
  public final TextView announceText;

  @NonNull
  public final MaterialCardView emptyHintCard;

  @NonNull
  public final TextView emptyHintText;

  @NonNull
  public final FastScrollRecyclerView flatConfigurationList;

  @NonNull
  public final ViewPager2 groupPager;

  @NonNull
  public final TabLayout groupTab;

  private LayoutGroupListBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialCardView announceCard, @NonNull TextView announceText,
      @NonNull MaterialCardView emptyHintCard, @NonNull TextView emptyHintText,
      @NonNull FastScrollRecyclerView flatConfigurationList, @NonNull ViewPager2 groupPager,
      @NonNull TabLayout groupTab) {
    this.rootView = rootView;
    this.announceCard = announceCard;
    this.announceText = announceText;
    this.emptyHintCard = emptyHintCard;
    this.emptyHintText = emptyHintText;
    this.flatConfigurationList = flatConfigurationList;
    this.groupPager = groupPager;
    this.groupTab = groupTab;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutGroupListBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for a null parent and no attaching; the result is not in any view hierarchy until
    // the caller adds getRoot().
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutGroupListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_group_list, parent, false);
    // Requires a non-null parent when true; the addView call happens before bind, so the view is
    // already in parent when its children are resolved.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutGroupListBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups go announce_card, announce_text, empty_hint_card, empty_hint_text,
    // flat_configuration_list, group_pager, group_tab; the first null breaks out with id set to
    // that view's id.
    missingId: {
      id = R.id.announce_card;
      MaterialCardView announceCard = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
      if (announceCard == null) {
        break missingId;
      }

      id = R.id.announce_text;
      TextView announceText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (announceText == null) {
        break missingId;
      }

      id = R.id.empty_hint_card;
      MaterialCardView emptyHintCard = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
      if (emptyHintCard == null) {
        break missingId;
      }

      id = R.id.empty_hint_text;
      TextView emptyHintText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (emptyHintText == null) {
        break missingId;
      }

      id = R.id.flat_configuration_list;
      FastScrollRecyclerView flatConfigurationList = (FastScrollRecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (flatConfigurationList == null) {
        break missingId;
      }

      // The pager and tab strip are stored as separate fields; bind only finds them and sets up
      // neither.
      id = R.id.group_pager;
      ViewPager2 groupPager = (ViewPager2) ViewBindings.findChildViewById(rootView, id);
      if (groupPager == null) {
        break missingId;
      }

      id = R.id.group_tab;
      TabLayout groupTab = (TabLayout) ViewBindings.findChildViewById(rootView, id);
      if (groupTab == null) {
        break missingId;
      }

      // Runs only once all seven children are found; the root must be a LinearLayout or this cast
      // throws ClassCastException.
      return new LayoutGroupListBinding((LinearLayout) rootView, announceCard, announceText,
          emptyHintCard, emptyHintText, flatConfigurationList, groupPager, groupTab);
    }
    // The resource name, such as package:id/group_tab, is appended to the message so the failing
    // layout entry can be identified.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
