/*
 * Gives typed access to the single TextView remnawave_json_code inside the
 * dialog_remnawave_json_help layout, whose root is a NestedScrollView. inflate builds the tree and
 * passes it to bind, which checks that one view and throws a NullPointerException with its
 * resource name if it is absent.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

/**
 * The private constructor means instances come only from bind, after the one required view has
 * been found.
 */
public final class DialogRemnawaveJsonHelpBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView remnawaveJsonCode;

  private DialogRemnawaveJsonHelpBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView remnawaveJsonCode) {
    this.rootView = rootView;
    this.remnawaveJsonCode = remnawaveJsonCode;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRemnawaveJsonHelpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRemnawaveJsonHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout parameters; addView does any attaching and needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_remnawave_json_help, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRemnawaveJsonHelpBinding bind(@NonNull View rootView) {
    // With just one required view there is no labelled block; the ID is used directly in both the
    // lookup and the error path.
    TextView remnawaveJsonCode = ViewBindings.findChildViewById(rootView, R.id.remnawave_json_code);
    if (remnawaveJsonCode == null) {
      String missingId = rootView.getResources().getResourceName(R.id.remnawave_json_code);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The cast requires the layout's root to be a NestedScrollView.
    return new DialogRemnawaveJsonHelpBinding((NestedScrollView) rootView, remnawaveJsonCode);
  }
}
