/*
 * Binds the views of the layout_theme_appearance layout to typed fields so callers reach each
 * control without looking it up. Either inflate overload turns the layout resource into a view
 * tree and hands its root to bind, or a caller passes an already inflated root to bind directly.
 * bind looks up each required id under the root in a fixed order. Only when every lookup succeeds
 * does it call the private constructor, which stores the root and each found view in final fields.
 * An instance therefore exists only when all views were found, its fields never change afterwards,
 * and a missing id ends the lookup with a NullPointerException that names that id.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import androidx.viewbinding.ViewBinding;

import io.nekohasekai.sagernet.R;

/**
 * Implements ViewBinding, whose only requirement is getRoot; every other member is specific to
 * this one layout.
 */
public final class LayoutThemeAppearanceBinding implements ViewBinding {
  /**
   * Kept private and reached through getRoot. Its FrameLayout type comes from the cast in bind, so
   * a root of any other class fails there with ClassCastException before an instance is built.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each public field's declared class must match the view that carries its id in the layout.
   * findChildViewById is generic, so its result is cast to the local variable's type in bind, and
   * a mismatch throws ClassCastException there rather than producing null.
   */
  @NonNull
  public final LinearLayout themeAnimationRow;

  @NonNull
  public final LinearLayout themeCabinetControls;

  @NonNull
  public final LinearLayout themeCabinetOpenModeRow;

  @NonNull
  public final LinearLayout themeCabinetOptions;

  @NonNull
  public final LinearLayout themeCabinetPositionRow;

  @NonNull
  public final LinearLayout themeCabinetPreviewNear;

  @NonNull
  public final LinearLayout themeCabinetPreviewUnder;

  /**
   * SwitchCompat comes from androidx.appcompat, not the framework Switch, so a layout that uses
   * the platform widget for this id fails the cast in bind.
   */
  @NonNull
  public final SwitchCompat themeCabinetShow;

  @NonNull
  public final LinearLayout themeCabinetWebActionOptions;

  /**
   * Unlike its neighbouring containers this field is a FrameLayout, so changing that view's class
   * in the layout means changing this declaration, the constructor parameter and the local in bind
   * together.
   */
  @NonNull
  public final FrameLayout themeCabinetWebActionPreview;

  @NonNull
  public final LinearLayout themeCabinetWebActionPreviewBtn;

  @NonNull
  public final SwitchCompat themeCabinetWebActionShow;

  @NonNull
  public final SeekBar themeCabinetWebActionTop;

  @NonNull
  public final TextView themeCabinetWebActionTopValue;

  @NonNull
  public final MaterialCardView themeCardAuto;

  @NonNull
  public final MaterialCardView themeCardDark;

  @NonNull
  public final MaterialCardView themeCardGreen;

  @NonNull
  public final MaterialCardView themeCardLight;

  @NonNull
  public final MaterialCardView themeCardPurple;

  @NonNull
  public final MaterialCardView themeCardStyleCompact;

  @NonNull
  public final MaterialCardView themeCardStyleGlass;

  @NonNull
  public final MaterialCardView themeCardStyleNoGlass;

  @NonNull
  public final MaterialCardView themeCustomColors;

  @NonNull
  public final ImageView themeCustomColorsChevron;

  @NonNull
  public final ImageView themeCustomColorsIcon;

  @NonNull
  public final LinearLayout themeFontRow;

  @NonNull
  public final ImageView themeFrostWallpaper;

  @NonNull
  public final SeekBar themeGlassBlur;

  @NonNull
  public final TextView themeGlassBlurValue;

  @NonNull
  public final LinearLayout themeGlassControls;

  @NonNull
  public final LinearLayout themeGlassFpsControls;

  @NonNull
  public final LinearLayout themeGlassFpsRow;

  @NonNull
  public final SwitchCompat themeGlassReduceLoad;

  @NonNull
  public final SeekBar themeGlassTransparency;

  @NonNull
  public final TextView themeGlassTransparencyValue;

  /**
   * Declared as AppCompatImageButton, so the view in the layout must be that class or a subclass;
   * a plain ImageButton would fail the cast in bind.
   */
  @NonNull
  public final AppCompatImageButton themeIosBack;

  @NonNull
  public final LinearLayout themeIosHeader;

  @NonNull
  public final SeekBar themeLightDim;

  @NonNull
  public final LinearLayout themeLightDimControls;

  @NonNull
  public final TextView themeLightDimValue;

  @NonNull
  public final MaterialCardView themePreviewCard;

  @NonNull
  public final SwitchCompat themePurpleApplyToGlass;

  @NonNull
  public final LinearLayout themePurpleGlassTintRow;

  @NonNull
  public final LinearLayout themeRootInner;

  @NonNull
  public final TextView themeTitle;

  @NonNull
  public final LinearLayout themeVpnButtonControls;

  @NonNull
  public final ImageView themeVpnPreview;

  @NonNull
  public final SeekBar themeVpnSize;

  @NonNull
  public final TextView themeVpnSizeValue;

  @NonNull
  public final LinearLayout themeVpnStyleRow;

  private LayoutThemeAppearanceBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout themeAnimationRow, @NonNull LinearLayout themeCabinetControls,
      @NonNull LinearLayout themeCabinetOpenModeRow, @NonNull LinearLayout themeCabinetOptions,
      @NonNull LinearLayout themeCabinetPositionRow, @NonNull LinearLayout themeCabinetPreviewNear,
      @NonNull LinearLayout themeCabinetPreviewUnder, @NonNull SwitchCompat themeCabinetShow,
      @NonNull LinearLayout themeCabinetWebActionOptions,
      @NonNull FrameLayout themeCabinetWebActionPreview,
      @NonNull LinearLayout themeCabinetWebActionPreviewBtn,
      @NonNull SwitchCompat themeCabinetWebActionShow, @NonNull SeekBar themeCabinetWebActionTop,
      @NonNull TextView themeCabinetWebActionTopValue, @NonNull MaterialCardView themeCardAuto,
      @NonNull MaterialCardView themeCardDark, @NonNull MaterialCardView themeCardGreen,
      @NonNull MaterialCardView themeCardLight, @NonNull MaterialCardView themeCardPurple,
      @NonNull MaterialCardView themeCardStyleCompact,
      @NonNull MaterialCardView themeCardStyleGlass,
      @NonNull MaterialCardView themeCardStyleNoGlass,
      @NonNull MaterialCardView themeCustomColors,
      @NonNull ImageView themeCustomColorsChevron,
      @NonNull ImageView themeCustomColorsIcon,
      @NonNull LinearLayout themeFontRow, @NonNull ImageView themeFrostWallpaper,
      @NonNull SeekBar themeGlassBlur, @NonNull TextView themeGlassBlurValue,
      @NonNull LinearLayout themeGlassControls,
      @NonNull LinearLayout themeGlassFpsControls, @NonNull LinearLayout themeGlassFpsRow,
      @NonNull SwitchCompat themeGlassReduceLoad, @NonNull SeekBar themeGlassTransparency,
      @NonNull TextView themeGlassTransparencyValue, @NonNull AppCompatImageButton themeIosBack,
      @NonNull LinearLayout themeIosHeader, @NonNull SeekBar themeLightDim,
      @NonNull LinearLayout themeLightDimControls,
      @NonNull TextView themeLightDimValue, @NonNull MaterialCardView themePreviewCard,
      @NonNull SwitchCompat themePurpleApplyToGlass,
      @NonNull LinearLayout themePurpleGlassTintRow, @NonNull LinearLayout themeRootInner,
      @NonNull TextView themeTitle, @NonNull LinearLayout themeVpnButtonControls,
      @NonNull ImageView themeVpnPreview, @NonNull SeekBar themeVpnSize,
      @NonNull TextView themeVpnSizeValue, @NonNull LinearLayout themeVpnStyleRow) {
    // Each assignment copies one parameter into the field of the same name. Adding a view means a
    // new field, a new parameter here, an assignment, a lookup in bind and an argument in the
    // constructor call, all kept in matching order.
    this.rootView = rootView;
    this.themeAnimationRow = themeAnimationRow;
    this.themeCabinetControls = themeCabinetControls;
    this.themeCabinetOpenModeRow = themeCabinetOpenModeRow;
    this.themeCabinetOptions = themeCabinetOptions;
    this.themeCabinetPositionRow = themeCabinetPositionRow;
    this.themeCabinetPreviewNear = themeCabinetPreviewNear;
    this.themeCabinetPreviewUnder = themeCabinetPreviewUnder;
    this.themeCabinetShow = themeCabinetShow;
    this.themeCabinetWebActionOptions = themeCabinetWebActionOptions;
    this.themeCabinetWebActionPreview = themeCabinetWebActionPreview;
    this.themeCabinetWebActionPreviewBtn = themeCabinetWebActionPreviewBtn;
    this.themeCabinetWebActionShow = themeCabinetWebActionShow;
    this.themeCabinetWebActionTop = themeCabinetWebActionTop;
    this.themeCabinetWebActionTopValue = themeCabinetWebActionTopValue;
    this.themeCardAuto = themeCardAuto;
    this.themeCardDark = themeCardDark;
    this.themeCardGreen = themeCardGreen;
    this.themeCardLight = themeCardLight;
    this.themeCardPurple = themeCardPurple;
    this.themeCardStyleCompact = themeCardStyleCompact;
    this.themeCardStyleGlass = themeCardStyleGlass;
    this.themeCardStyleNoGlass = themeCardStyleNoGlass;
    this.themeCustomColors = themeCustomColors;
    this.themeCustomColorsChevron = themeCustomColorsChevron;
    this.themeCustomColorsIcon = themeCustomColorsIcon;
    this.themeFontRow = themeFontRow;
    this.themeFrostWallpaper = themeFrostWallpaper;
    this.themeGlassBlur = themeGlassBlur;
    this.themeGlassBlurValue = themeGlassBlurValue;
    this.themeGlassControls = themeGlassControls;
    this.themeGlassFpsControls = themeGlassFpsControls;
    this.themeGlassFpsRow = themeGlassFpsRow;
    this.themeGlassReduceLoad = themeGlassReduceLoad;
    this.themeGlassTransparency = themeGlassTransparency;
    this.themeGlassTransparencyValue = themeGlassTransparencyValue;
    this.themeIosBack = themeIosBack;
    this.themeIosHeader = themeIosHeader;
    this.themeLightDim = themeLightDim;
    this.themeLightDimControls = themeLightDimControls;
    this.themeLightDimValue = themeLightDimValue;
    this.themePreviewCard = themePreviewCard;
    this.themePurpleApplyToGlass = themePurpleApplyToGlass;
    this.themePurpleGlassTintRow = themePurpleGlassTintRow;
    this.themeRootInner = themeRootInner;
    this.themeTitle = themeTitle;
    this.themeVpnButtonControls = themeVpnButtonControls;
    this.themeVpnPreview = themeVpnPreview;
    this.themeVpnSize = themeVpnSize;
    this.themeVpnSizeValue = themeVpnSizeValue;
    this.themeVpnStyleRow = themeVpnStyleRow;
  }

  /**
   * Returns the same object bind received, already narrowed to FrameLayout, so callers get the
   * concrete type without casting again.
   */
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_ attributes have no container to build layout
   * parameters from and are not applied until the view is added somewhere that supplies its own.
   */
  @NonNull
  public static LayoutThemeAppearanceBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and false, so the addView branch of the three-argument overload
    // is never reached from this path.
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false; with a null parent and true, the addView
   * call below throws NullPointerException.
   */
  @NonNull
  public static LayoutThemeAppearanceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false as attachToRoot, even when attaching is wanted. The inflater then
    // returns the layout's own top view, which bind needs, while still using parent to build that
    // view's layout parameters. With true it would return parent instead.
    View root = inflater.inflate(R.layout.layout_theme_appearance, parent, false);
    // Attaching by hand after inflation has the same effect as letting the inflater attach, but
    // root keeps pointing at the layout's top view.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the optional addView, so when a required view is missing the exception comes
    // only after the root has already been added to parent.
    return bind(root);
  }

  /**
   * Accepts any view, not only one inflated here, but it must be a FrameLayout with every required
   * id somewhere below it. Each call builds a new binding rather than reusing an earlier one.
   */
  @NonNull
  public static LayoutThemeAppearanceBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    // The labeled block gives every failed lookup one shared exit: break jumps past the return to
    // the throw at the end. Because each step stores its id before searching, id still holds the
    // failing one when control lands there. The label and the later String local share a name
    // without conflict, since Java keeps labels apart from variables.
    missingId: {
      // Lookup order decides which id is reported when several are missing. If both
      // theme_animation_row and theme_title are absent, the block breaks here, never reaches
      // theme_title, and the message names theme_animation_row.
      id = R.id.theme_animation_row;
      LinearLayout themeAnimationRow = ViewBindings.findChildViewById(rootView, id);
      if (themeAnimationRow == null) {
        break missingId;
      }

      id = R.id.theme_cabinet_controls;
      LinearLayout themeCabinetControls = ViewBindings.findChildViewById(rootView, id);
      if (themeCabinetControls == null) {
        break missingId;
      }

      id = R.id.theme_cabinet_open_mode_row;
      LinearLayout themeCabinetOpenModeRow = ViewBindings.findChildViewById(rootView, id);
      if (themeCabinetOpenModeRow == null) {
        break missingId;
      }

      id = R.id.theme_cabinet_options;
      LinearLayout themeCabinetOptions = ViewBindings.findChildViewById(rootView, id);
      if (themeCabinetOptions == null) {
        break missingId;
      }

      id = R.id.theme_cabinet_position_row;
      LinearLayout themeCabinetPositionRow = ViewBindings.findChildViewById(rootView, id);
      if (themeCabinetPositionRow == null) {
        break missingId;
      }

      id = R.id.theme_cabinet_preview_near;
      LinearLayout themeCabinetPreviewNear = ViewBindings.findChildViewById(rootView, id);
      if (themeCabinetPreviewNear == null) {
        break missingId;
      }

      id = R.id.theme_cabinet_preview_under;
      LinearLayout themeCabinetPreviewUnder = ViewBindings.findChildViewById(rootView, id);
      if (themeCabinetPreviewUnder == null) {
        break missingId;
      }

      id = R.id.theme_cabinet_show;
      SwitchCompat themeCabinetShow = ViewBindings.findChildViewById(rootView, id);
      if (themeCabinetShow == null) {
        break missingId;
      }

      id = R.id.theme_cabinet_web_action_options;
      LinearLayout themeCabinetWebActionOptions = ViewBindings.findChildViewById(rootView, id);
      if (themeCabinetWebActionOptions == null) {
        break missingId;
      }

      id = R.id.theme_cabinet_web_action_preview;
      FrameLayout themeCabinetWebActionPreview = ViewBindings.findChildViewById(rootView, id);
      if (themeCabinetWebActionPreview == null) {
        break missingId;
      }

      id = R.id.theme_cabinet_web_action_preview_btn;
      LinearLayout themeCabinetWebActionPreviewBtn = ViewBindings.findChildViewById(rootView, id);
      if (themeCabinetWebActionPreviewBtn == null) {
        break missingId;
      }

      id = R.id.theme_cabinet_web_action_show;
      SwitchCompat themeCabinetWebActionShow = ViewBindings.findChildViewById(rootView, id);
      if (themeCabinetWebActionShow == null) {
        break missingId;
      }

      id = R.id.theme_cabinet_web_action_top;
      SeekBar themeCabinetWebActionTop = ViewBindings.findChildViewById(rootView, id);
      if (themeCabinetWebActionTop == null) {
        break missingId;
      }

      id = R.id.theme_cabinet_web_action_top_value;
      TextView themeCabinetWebActionTopValue = ViewBindings.findChildViewById(rootView, id);
      if (themeCabinetWebActionTopValue == null) {
        break missingId;
      }

      // Lookups are ordered by id name, here running through the theme_card ids, so the place a
      // new lookup takes follows its name, and that place decides which id a failure reports
      // first.
      id = R.id.theme_card_auto;
      MaterialCardView themeCardAuto = ViewBindings.findChildViewById(rootView, id);
      if (themeCardAuto == null) {
        break missingId;
      }

      id = R.id.theme_card_dark;
      MaterialCardView themeCardDark = ViewBindings.findChildViewById(rootView, id);
      if (themeCardDark == null) {
        break missingId;
      }

      id = R.id.theme_card_green;
      MaterialCardView themeCardGreen = ViewBindings.findChildViewById(rootView, id);
      if (themeCardGreen == null) {
        break missingId;
      }

      id = R.id.theme_card_light;
      MaterialCardView themeCardLight = ViewBindings.findChildViewById(rootView, id);
      if (themeCardLight == null) {
        break missingId;
      }

      id = R.id.theme_card_purple;
      MaterialCardView themeCardPurple = ViewBindings.findChildViewById(rootView, id);
      if (themeCardPurple == null) {
        break missingId;
      }

      id = R.id.theme_card_style_compact;
      MaterialCardView themeCardStyleCompact = ViewBindings.findChildViewById(rootView, id);
      if (themeCardStyleCompact == null) {
        break missingId;
      }

      id = R.id.theme_card_style_glass;
      MaterialCardView themeCardStyleGlass = ViewBindings.findChildViewById(rootView, id);
      if (themeCardStyleGlass == null) {
        break missingId;
      }

      id = R.id.theme_card_style_no_glass;
      MaterialCardView themeCardStyleNoGlass = ViewBindings.findChildViewById(rootView, id);
      if (themeCardStyleNoGlass == null) {
        break missingId;
      }

      id = R.id.theme_custom_colors;
      MaterialCardView themeCustomColors = ViewBindings.findChildViewById(rootView, id);
      if (themeCustomColors == null) {
        break missingId;
      }

      // Every search starts from rootView, not from an enclosing container such as
      // theme_custom_colors, so these ids may sit anywhere below the root. If an id appears more
      // than once, the first match in child order is bound and the others are ignored.
      id = R.id.theme_custom_colors_chevron;
      ImageView themeCustomColorsChevron = ViewBindings.findChildViewById(rootView, id);
      if (themeCustomColorsChevron == null) {
        break missingId;
      }

      id = R.id.theme_custom_colors_icon;
      ImageView themeCustomColorsIcon = ViewBindings.findChildViewById(rootView, id);
      if (themeCustomColorsIcon == null) {
        break missingId;
      }

      id = R.id.theme_font_row;
      LinearLayout themeFontRow = ViewBindings.findChildViewById(rootView, id);
      if (themeFontRow == null) {
        break missingId;
      }

      id = R.id.theme_frost_wallpaper;
      ImageView themeFrostWallpaper = ViewBindings.findChildViewById(rootView, id);
      if (themeFrostWallpaper == null) {
        break missingId;
      }

      id = R.id.theme_glass_blur;
      SeekBar themeGlassBlur = ViewBindings.findChildViewById(rootView, id);
      if (themeGlassBlur == null) {
        break missingId;
      }

      id = R.id.theme_glass_blur_value;
      TextView themeGlassBlurValue = ViewBindings.findChildViewById(rootView, id);
      if (themeGlassBlurValue == null) {
        break missingId;
      }

      id = R.id.theme_glass_controls;
      LinearLayout themeGlassControls = ViewBindings.findChildViewById(rootView, id);
      if (themeGlassControls == null) {
        break missingId;
      }

      id = R.id.theme_glass_fps_controls;
      LinearLayout themeGlassFpsControls = ViewBindings.findChildViewById(rootView, id);
      if (themeGlassFpsControls == null) {
        break missingId;
      }

      id = R.id.theme_glass_fps_row;
      LinearLayout themeGlassFpsRow = ViewBindings.findChildViewById(rootView, id);
      if (themeGlassFpsRow == null) {
        break missingId;
      }

      id = R.id.theme_glass_reduce_load;
      SwitchCompat themeGlassReduceLoad = ViewBindings.findChildViewById(rootView, id);
      if (themeGlassReduceLoad == null) {
        break missingId;
      }

      id = R.id.theme_glass_transparency;
      SeekBar themeGlassTransparency = ViewBindings.findChildViewById(rootView, id);
      if (themeGlassTransparency == null) {
        break missingId;
      }

      id = R.id.theme_glass_transparency_value;
      TextView themeGlassTransparencyValue = ViewBindings.findChildViewById(rootView, id);
      if (themeGlassTransparencyValue == null) {
        break missingId;
      }

      id = R.id.theme_ios_back;
      AppCompatImageButton themeIosBack = ViewBindings.findChildViewById(rootView, id);
      if (themeIosBack == null) {
        break missingId;
      }

      id = R.id.theme_ios_header;
      LinearLayout themeIosHeader = ViewBindings.findChildViewById(rootView, id);
      if (themeIosHeader == null) {
        break missingId;
      }

      id = R.id.theme_light_dim;
      SeekBar themeLightDim = ViewBindings.findChildViewById(rootView, id);
      if (themeLightDim == null) {
        break missingId;
      }

      id = R.id.theme_light_dim_controls;
      LinearLayout themeLightDimControls = ViewBindings.findChildViewById(rootView, id);
      if (themeLightDimControls == null) {
        break missingId;
      }

      id = R.id.theme_light_dim_value;
      TextView themeLightDimValue = ViewBindings.findChildViewById(rootView, id);
      if (themeLightDimValue == null) {
        break missingId;
      }

      id = R.id.theme_preview_card;
      MaterialCardView themePreviewCard = ViewBindings.findChildViewById(rootView, id);
      if (themePreviewCard == null) {
        break missingId;
      }

      id = R.id.theme_purple_apply_to_glass;
      SwitchCompat themePurpleApplyToGlass = ViewBindings.findChildViewById(rootView, id);
      if (themePurpleApplyToGlass == null) {
        break missingId;
      }

      id = R.id.theme_purple_glass_tint_row;
      LinearLayout themePurpleGlassTintRow = ViewBindings.findChildViewById(rootView, id);
      if (themePurpleGlassTintRow == null) {
        break missingId;
      }

      // theme_root_inner is looked up like any other child. The search covers only views below
      // rootView, so the root itself cannot satisfy a lookup, and an id placed on the outer
      // FrameLayout would be reported missing.
      id = R.id.theme_root_inner;
      LinearLayout themeRootInner = ViewBindings.findChildViewById(rootView, id);
      if (themeRootInner == null) {
        break missingId;
      }

      id = R.id.theme_title;
      TextView themeTitle = ViewBindings.findChildViewById(rootView, id);
      if (themeTitle == null) {
        break missingId;
      }

      id = R.id.theme_vpn_button_controls;
      LinearLayout themeVpnButtonControls = ViewBindings.findChildViewById(rootView, id);
      if (themeVpnButtonControls == null) {
        break missingId;
      }

      id = R.id.theme_vpn_preview;
      ImageView themeVpnPreview = ViewBindings.findChildViewById(rootView, id);
      if (themeVpnPreview == null) {
        break missingId;
      }

      id = R.id.theme_vpn_size;
      SeekBar themeVpnSize = ViewBindings.findChildViewById(rootView, id);
      if (themeVpnSize == null) {
        break missingId;
      }

      id = R.id.theme_vpn_size_value;
      TextView themeVpnSizeValue = ViewBindings.findChildViewById(rootView, id);
      if (themeVpnSizeValue == null) {
        break missingId;
      }

      // Last required lookup; reaching the return below means no id broke out of the block.
      id = R.id.theme_vpn_style_row;
      LinearLayout themeVpnStyleRow = ViewBindings.findChildViewById(rootView, id);
      if (themeVpnStyleRow == null) {
        break missingId;
      }

      // The cast to FrameLayout happens only after every lookup has succeeded, so a root of the
      // wrong class surfaces as ClassCastException rather than as a missing view. A root that is
      // not a ViewGroup at all never gets this far: its first lookup returns null and the error
      // names theme_animation_row. The arguments must follow the constructor's parameter order
      // exactly.
      return new LayoutThemeAppearanceBinding((FrameLayout) rootView, themeAnimationRow,
          themeCabinetControls, themeCabinetOpenModeRow, themeCabinetOptions,
          themeCabinetPositionRow, themeCabinetPreviewNear, themeCabinetPreviewUnder,
          themeCabinetShow, themeCabinetWebActionOptions, themeCabinetWebActionPreview,
          themeCabinetWebActionPreviewBtn, themeCabinetWebActionShow, themeCabinetWebActionTop,
          themeCabinetWebActionTopValue, themeCardAuto, themeCardDark, themeCardGreen,
          themeCardLight, themeCardPurple, themeCardStyleCompact, themeCardStyleGlass,
          themeCardStyleNoGlass, themeCustomColors, themeCustomColorsChevron,
          themeCustomColorsIcon, themeFontRow, themeFrostWallpaper, themeGlassBlur,
          themeGlassBlurValue, themeGlassControls, themeGlassFpsControls, themeGlassFpsRow,
          themeGlassReduceLoad, themeGlassTransparency, themeGlassTransparencyValue, themeIosBack,
          themeIosHeader, themeLightDim, themeLightDimControls, themeLightDimValue,
          themePreviewCard, themePurpleApplyToGlass, themePurpleGlassTintRow, themeRootInner,
          themeTitle, themeVpnButtonControls, themeVpnPreview, themeVpnSize, themeVpnSizeValue,
          themeVpnStyleRow);
    }
    // Reached only through a break, so id is the first absent view. getResourceName turns the
    // integer back into its full package:type/entry name, which makes the message readable where
    // the raw number would not be.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so callers never receive a partly bound object. For
    // example, an absent theme_vpn_size gives a message ending in id/theme_vpn_size.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
