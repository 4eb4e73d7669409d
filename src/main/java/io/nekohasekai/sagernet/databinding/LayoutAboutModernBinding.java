/*
 * Holds typed references to the views of R.layout.layout_about_modern so callers reach them
 * through final fields instead of repeated id lookups. Both inflate overloads build the view tree
 * and end in bind. bind searches that tree for seventeen ids in a fixed order, then either builds
 * the instance or throws on the first id that is absent. Every field is set once in the private
 * constructor and never changes, so a binding keeps pointing at the same view objects it was bound
 * to. getRoot hands back the top LinearLayout under which all seventeen were found.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class LayoutAboutModernBinding implements ViewBinding {
  /**
   * The view given to bind, cast to LinearLayout. If every lookup succeeds but the layout's top
   * element is another class, bind throws ClassCastException instead of NullPointerException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout aboutModernClassicAppbar;

  /**
   * Declared as AppCompatImageButton, so bind's cast fails if the view under about_modern_ios_back
   * is some other class.
   */
  @NonNull
  public final AppCompatImageButton aboutModernIosBack;

  @NonNull
  public final LinearLayout aboutModernIosHeader;

  @NonNull
  public final TextView aboutModernTitle;

  @NonNull
  public final LinearLayout aboutRowCheckUpdate;

  @NonNull
  public final LinearLayout aboutRowFreenet;

  @NonNull
  public final LinearLayout aboutRowHwidAgent;

  @NonNull
  public final LinearLayout aboutRowRemnawaveJsonHelp;

  @NonNull
  public final LinearLayout aboutRowSlash;

  @NonNull
  public final LinearLayout aboutRowWebsite;

  @NonNull
  public final TextView aboutTextAppVersion;

  @NonNull
  public final TextView aboutTextDeviceAndroid;

  @NonNull
  public final TextView aboutTextDeviceModel;

  @NonNull
  public final TextView aboutTextHwid;

  @NonNull
  public final TextView aboutTextHwidAgent;

  @NonNull
  public final TextView aboutTextPrivacyBody;

  @NonNull
  public final TextView aboutTextSingbox;

  /**
   * Private, so instances come only from bind, which passes only non-null views. The arguments
   * follow the same order as the lookups in bind.
   */
  private LayoutAboutModernBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout aboutModernClassicAppbar,
      @NonNull AppCompatImageButton aboutModernIosBack,
      @NonNull LinearLayout aboutModernIosHeader, @NonNull TextView aboutModernTitle,
      @NonNull LinearLayout aboutRowCheckUpdate, @NonNull LinearLayout aboutRowFreenet,
      @NonNull LinearLayout aboutRowHwidAgent, @NonNull LinearLayout aboutRowRemnawaveJsonHelp,
      @NonNull LinearLayout aboutRowSlash, @NonNull LinearLayout aboutRowWebsite,
      @NonNull TextView aboutTextAppVersion, @NonNull TextView aboutTextDeviceAndroid,
      @NonNull TextView aboutTextDeviceModel, @NonNull TextView aboutTextHwid,
      @NonNull TextView aboutTextHwidAgent, @NonNull TextView aboutTextPrivacyBody,
      @NonNull TextView aboutTextSingbox) {
    this.rootView = rootView;
    this.aboutModernClassicAppbar = aboutModernClassicAppbar;
    this.aboutModernIosBack = aboutModernIosBack;
    this.aboutModernIosHeader = aboutModernIosHeader;
    this.aboutModernTitle = aboutModernTitle;
    this.aboutRowCheckUpdate = aboutRowCheckUpdate;
    this.aboutRowFreenet = aboutRowFreenet;
    this.aboutRowHwidAgent = aboutRowHwidAgent;
    this.aboutRowRemnawaveJsonHelp = aboutRowRemnawaveJsonHelp;
    this.aboutRowSlash = aboutRowSlash;
    this.aboutRowWebsite = aboutRowWebsite;
    this.aboutTextAppVersion = aboutTextAppVersion;
    this.aboutTextDeviceAndroid = aboutTextDeviceAndroid;
    this.aboutTextDeviceModel = aboutTextDeviceModel;
    this.aboutTextHwid = aboutTextHwid;
    this.aboutTextHwidAgent = aboutTextHwidAgent;
    this.aboutTextPrivacyBody = aboutTextPrivacyBody;
    this.aboutTextSingbox = aboutTextSingbox;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same stored object on every call; no view is created here.
    return rootView;
  }

  @NonNull
  public static LayoutAboutModernBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root gets no layout params from a container and is attached nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutAboutModernBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false even when attaching, because LayoutInflater would otherwise return
    // parent instead of the inflated view. Passing parent still lets the root's layout attributes
    // resolve against it.
    View root = inflater.inflate(R.layout.layout_about_modern, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs on the new tree whether or not it was attached.
    return bind(root);
  }

  /**
   * Precondition: rootView must be the root of this layout. A miss never yields null fields; it
   * ends in the exception below, and all seventeen views are in place only when an instance is
   * returned.
   */
  @NonNull
  public static LayoutAboutModernBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Ids are tried in a fixed alphabetical order. When several are absent, only the first in
      // this order is reported.
      id = R.id.about_modern_classic_appbar;
      // findChildViewById searches below rootView, not rootView itself. A view found with this id
      // but of a class other than FrameLayout throws ClassCastException from the cast.
      FrameLayout aboutModernClassicAppbar = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (aboutModernClassicAppbar == null) {
        break missingId;
      }

      id = R.id.about_modern_ios_back;
      AppCompatImageButton aboutModernIosBack = (AppCompatImageButton) ViewBindings.findChildViewById(rootView, id);
      if (aboutModernIosBack == null) {
        break missingId;
      }

      id = R.id.about_modern_ios_header;
      LinearLayout aboutModernIosHeader = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (aboutModernIosHeader == null) {
        break missingId;
      }

      id = R.id.about_modern_title;
      TextView aboutModernTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (aboutModernTitle == null) {
        break missingId;
      }

      id = R.id.about_row_check_update;
      LinearLayout aboutRowCheckUpdate = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (aboutRowCheckUpdate == null) {
        break missingId;
      }

      id = R.id.about_row_freenet;
      LinearLayout aboutRowFreenet = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (aboutRowFreenet == null) {
        break missingId;
      }

      id = R.id.about_row_hwid_agent;
      LinearLayout aboutRowHwidAgent = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (aboutRowHwidAgent == null) {
        break missingId;
      }

      id = R.id.about_row_remnawave_json_help;
      LinearLayout aboutRowRemnawaveJsonHelp = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (aboutRowRemnawaveJsonHelp == null) {
        break missingId;
      }

      id = R.id.about_row_slash;
      LinearLayout aboutRowSlash = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (aboutRowSlash == null) {
        break missingId;
      }

      id = R.id.about_row_website;
      LinearLayout aboutRowWebsite = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (aboutRowWebsite == null) {
        break missingId;
      }

      id = R.id.about_text_app_version;
      TextView aboutTextAppVersion = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (aboutTextAppVersion == null) {
        break missingId;
      }

      id = R.id.about_text_device_android;
      TextView aboutTextDeviceAndroid = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (aboutTextDeviceAndroid == null) {
        break missingId;
      }

      id = R.id.about_text_device_model;
      TextView aboutTextDeviceModel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (aboutTextDeviceModel == null) {
        break missingId;
      }

      id = R.id.about_text_hwid;
      TextView aboutTextHwid = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (aboutTextHwid == null) {
        break missingId;
      }

      id = R.id.about_text_hwid_agent;
      TextView aboutTextHwidAgent = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (aboutTextHwidAgent == null) {
        break missingId;
      }

      id = R.id.about_text_privacy_body;
      TextView aboutTextPrivacyBody = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (aboutTextPrivacyBody == null) {
        break missingId;
      }

      id = R.id.about_text_singbox;
      TextView aboutTextSingbox = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (aboutTextSingbox == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups returned non-null.
      return new LayoutAboutModernBinding((LinearLayout) rootView, aboutModernClassicAppbar,
          aboutModernIosBack, aboutModernIosHeader, aboutModernTitle, aboutRowCheckUpdate,
          aboutRowFreenet, aboutRowHwidAgent, aboutRowRemnawaveJsonHelp, aboutRowSlash,
          aboutRowWebsite, aboutTextAppVersion, aboutTextDeviceAndroid, aboutTextDeviceModel,
          aboutTextHwid, aboutTextHwidAgent, aboutTextPrivacyBody, aboutTextSingbox);
    }
    // Example: if about_row_freenet is absent, the five lookups before it succeeded and id still
    // holds R.id.about_row_freenet. The remaining eleven lookups never ran, and getResourceName
    // yields a name of the form package:id/about_row_freenet.
    String missingId = rootView.getResources().getResourceName(id);
    // The miss is reported by a NullPointerException rather than a null return, so callers never
    // get a half-filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
