/*
 * Binds layout_group_header_simple, whose root is itself a TextView, so bind performs no child
 * lookup and groupHeaderTitle is the same object that getRoot() returns.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBinding;

import io.nekohasekai.sagernet.R;

public final class LayoutGroupHeaderSimpleBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView groupHeaderTitle;

  private LayoutGroupHeaderSimpleBinding(@NonNull TextView rootView,
      @NonNull TextView groupHeaderTitle) {
    this.rootView = rootView;
    this.groupHeaderTitle = groupHeaderTitle;
  }

  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutGroupHeaderSimpleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutGroupHeaderSimpleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_group_header_simple, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutGroupHeaderSimpleBinding bind(@NonNull View rootView) {
    // Needed because nothing else here dereferences rootView: casting null succeeds, so without
    // this check a null would pass straight into the constructor.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a TextView fails here with ClassCastException.
    TextView groupHeaderTitle = (TextView) rootView;

    return new LayoutGroupHeaderSimpleBinding((TextView) rootView, groupHeaderTitle);
  }
}
