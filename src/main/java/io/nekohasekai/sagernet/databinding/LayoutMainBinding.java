/*
 * Gives typed access to the views inside the layout_main tree, so callers can use each view
 * without their own lookups and casts. A caller either uses one of the two inflate methods, which
 * inflate the layout and pass the new root to bind, or hands an already-inflated root straight to
 * bind. bind finds each view by its resource id, casts it to its field type and passes them all to
 * the private constructor, which stores them in final public fields. If a required view is absent,
 * binding stops with a NullPointerException that names the first missing id. Seven views may be
 * absent and leave their fields null, and the root is kept privately and exposed as a FrameLayout.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import androidx.viewbinding.ViewBinding;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.widget.ConnectedGlowView;
import io.nekohasekai.sagernet.widget.LockableNestedScrollView;
import io.nekohasekai.sagernet.widget.ModernPathThreadView;
import io.nekohasekai.sagernet.widget.PowerHaloView;
import io.nekohasekai.sagernet.widget.ServiceButton;
import io.nekohasekai.sagernet.widget.StatsBar;

import androidx.viewbinding.ViewBindings;

/**
 * Implements ViewBinding so code that only knows that interface can still reach the root through
 * getRoot. Every field is final and only the private constructor assigns them, so an instance
 * always describes one view tree. To bind a different or re-inflated tree, get a new instance from
 * bind or inflate rather than reusing this one.
 */
public final class LayoutMainBinding implements ViewBinding {
   /**
    * Private and returned only through getRootFrame and getRoot. bind casts the root it is given
    * to FrameLayout before storing it, so a root of any other class fails with a
    * ClassCastException instead of reaching this field.
    */
   @NonNull
   private final FrameLayout rootView;
   @NonNull
   public final ImageButton addConfigButton;
   @NonNull
   public final FrameLayout addConfigButtonContainer;
   /**
    * One of the seven nullable fields. bind looks this view up without a null check, so the field
    * is null whenever the bound tree has no view with the connected_glow id. Callers must test for
    * null before each use.
    */
   @Nullable
   public final ConnectedGlowView connectedGlow;
   @NonNull
   public final TextView connectionTestText;
   @NonNull
   public final CoordinatorLayout coordinator;
   /**
    * Declared as the custom ServiceButton type, so the view with the fab id must be a
    * ServiceButton or a subclass. bind casts whatever the lookup returns, and a view of another
    * class throws ClassCastException there instead of reporting a missing id.
    */
   @NonNull
   public final ServiceButton fab;
   @NonNull
   public final ConstraintLayout fabContainer;
   /**
    * Nullable like connectedGlow: bind accepts a tree without the fab_halo id and stores null
    * here, so any code that animates or styles this view must check it first.
    */
   @Nullable
   public final PowerHaloView fabHalo;
   @NonNull
   public final CircularProgressIndicator fabProgress;
   /**
    * Nullable for the same reason: bind reads fab_stack without a check, and a tree without that
    * id leaves this null.
    */
   @Nullable
   public final FrameLayout fabStack;
   @NonNull
   public final ImageView fabWave;
   @NonNull
   public final CoordinatorLayout fragmentHolder;
   @NonNull
   public final LinearLayout homeContentColumn;
   @NonNull
   public final ImageButton menuButton;
   @NonNull
   public final FrameLayout menuContainer;
   @NonNull
   public final Button modemHelpButton;
   @NonNull
   public final TextView modernAnnounceMore;
   @NonNull
   public final ImageButton modernAnnounceRefresh;
   @NonNull
   public final NestedScrollView modernAnnounceScroll;
   @NonNull
   public final TextView modernAnnounceText;
   @NonNull
   public final ImageButton modernBtnKey;
   @NonNull
   public final ImageButton modernBtnProfile;
   @NonNull
   public final ImageButton modernBtnProfileSub;
   @NonNull
   public final FrameLayout modernBtnProfileSubWrap;
   @NonNull
   public final FrameLayout modernBtnProfileWrap;
   /**
    * Nullable: bind reads modern_btn_refresh_sub without a check, so a missing button leaves this
    * null. Setting a click listener on it without a null test can throw a NullPointerException.
    */
   @Nullable
   public final ImageButton modernBtnRefreshSub;
   @NonNull
   public final ImageButton modernBtnSettings;
   /**
    * Typed as plain View because bind stores the lookup result without a cast. Only the View API
    * is available here unless the caller casts. The same applies to modernCabinetNotifyBadgeSub,
    * the three path node fields and the wallpaper scrim field.
    */
   @NonNull
   public final View modernCabinetNotifyBadge;
   @NonNull
   public final View modernCabinetNotifyBadgeSub;
   @NonNull
   public final TextView modernCheckMarks;
   /**
    * Nullable: bind reads modern_checks_icon without a check, so this is null whenever the bound
    * tree has no view with that id.
    */
   @Nullable
   public final ImageView modernChecksIcon;
   @NonNull
   public final TextView modernChecksLabel;
   @NonNull
   public final LinearLayout modernChecksRow;
   @NonNull
   public final RecyclerView modernCompactList;
   @NonNull
   public final FrameLayout modernConnectionCheckSlot;
   @NonNull
   public final LinearLayout modernHeaderBar;
   @NonNull
   public final TextView modernHeaderTitle;
   /**
    * Typed as the custom LockableNestedScrollView rather than a plain NestedScrollView. Its extra
    * members are reachable here without a cast, but the layout must declare that class for the id
    * or the cast in bind throws.
    */
   @NonNull
   public final LockableNestedScrollView modernHomePageScroll;
   @NonNull
   public final LinearLayout modernHomeStack;
   @NonNull
   public final ImageView modernPathInternetIcon;
   @NonNull
   public final View modernPathInternetNode;
   @NonNull
   public final LinearLayout modernPathRow;
   @NonNull
   public final ImageView modernPathServerIcon;
   @NonNull
   public final View modernPathServerNode;
   /**
    * The two ModernPathThreadView fields share a custom type. Each is a required view, so bind
    * guarantees both are non-null once it returns, and each must be an instance of that class.
    */
   @NonNull
   public final ModernPathThreadView modernPathThreadInternet;
   @NonNull
   public final ModernPathThreadView modernPathThreadServer;
   @NonNull
   public final ImageView modernPathUserIcon;
   @NonNull
   public final View modernPathUserNode;
   @NonNull
   public final TextView modernProfileTraffic;
   @NonNull
   public final LinearLayout modernServerCard;
   @NonNull
   public final ImageButton modernServerEditBtn;
   @NonNull
   public final TextView modernServerFlagEmoji;
   @NonNull
   public final ImageView modernServerGlobe;
   @NonNull
   public final FrameLayout modernServerIconSlot;
   @NonNull
   public final TextView modernServerSubtitle;
   @NonNull
   public final TextView modernServerTitle;
   @NonNull
   public final FrameLayout modernSettingsOverlay;
   @NonNull
   public final TextView modernSpeedDown;
   @NonNull
   public final LinearLayout modernSpeedRow;
   @NonNull
   public final TextView modernSpeedUp;
   @NonNull
   public final LinearLayout modernSubscriptionCard;
   @NonNull
   public final TextView modernSubscriptionDetails;
   @NonNull
   public final NestedScrollView modernSubscriptionDetailsScroll;
   @NonNull
   public final TextView modernSubscriptionLastUpdated;
   @NonNull
   public final TextView modernSubscriptionTitle;
   @NonNull
   public final FrameLayout modernSubscriptionWrap;
   @NonNull
   public final ProgressBar modernTrafficBar;
   @NonNull
   public final FrameLayout modernTrafficBarContainer;
   @NonNull
   public final TextView modernTrafficBarText;
   @NonNull
   public final LinearLayout modernTroubleshoot;
   @NonNull
   public final TextView modernUpdateBadge;
   @NonNull
   public final Button pingAllButton;
   @NonNull
   public final TextView rx;
   /**
    * Typed as the custom StatsBar class; bind requires the stats id to be present and of that
    * type.
    */
   @NonNull
   public final StatsBar stats;
   @NonNull
   public final TextView status;
   @NonNull
   public final FrameLayout subscriptionUpdateBannerHost;
   @NonNull
   public final View truenetWallScrim;
   @NonNull
   public final ImageView truenetWallpaper;
   /**
    * The last two nullable fields, this one and tvVpnStatus, are both read in bind without a
    * check. Either may be null while every field marked NonNull is set.
    */
   @Nullable
   public final TextView tvPingResult;
   @Nullable
   public final TextView tvVpnStatus;
   @NonNull
   public final TextView tx;
   @NonNull
   public final TextView updateBadge;
   @NonNull
   public final TextView updateTopBanner;
   @NonNull
   public final TextView vpnDurationTimer;

   /**
    * Private so that instances come only from bind, which checks each required view before calling
    * this. The parameter order must match the argument order in bind exactly. Many parameters
    * share a type, such as TextView or FrameLayout, so swapping two of them still compiles but
    * silently wires fields to the wrong views.
    */
   private LayoutMainBinding(@NonNull FrameLayout rootView, @NonNull ImageButton addConfigButton, @NonNull FrameLayout addConfigButtonContainer, @Nullable ConnectedGlowView connectedGlow, @NonNull TextView connectionTestText, @NonNull CoordinatorLayout coordinator, @NonNull ServiceButton fab, @NonNull ConstraintLayout fabContainer, @Nullable PowerHaloView fabHalo, @NonNull CircularProgressIndicator fabProgress, @Nullable FrameLayout fabStack, @NonNull ImageView fabWave, @NonNull CoordinatorLayout fragmentHolder, @NonNull LinearLayout homeContentColumn, @NonNull ImageButton menuButton, @NonNull FrameLayout menuContainer, @NonNull Button modemHelpButton, @NonNull TextView modernAnnounceMore, @NonNull ImageButton modernAnnounceRefresh, @NonNull NestedScrollView modernAnnounceScroll, @NonNull TextView modernAnnounceText, @NonNull ImageButton modernBtnKey, @NonNull ImageButton modernBtnProfile, @NonNull ImageButton modernBtnProfileSub, @NonNull FrameLayout modernBtnProfileSubWrap, @NonNull FrameLayout modernBtnProfileWrap, @Nullable ImageButton modernBtnRefreshSub, @NonNull ImageButton modernBtnSettings, @NonNull View modernCabinetNotifyBadge, @NonNull View modernCabinetNotifyBadgeSub, @NonNull TextView modernCheckMarks, @Nullable ImageView modernChecksIcon, @NonNull TextView modernChecksLabel, @NonNull LinearLayout modernChecksRow, @NonNull RecyclerView modernCompactList, @NonNull FrameLayout modernConnectionCheckSlot, @NonNull LinearLayout modernHeaderBar, @NonNull TextView modernHeaderTitle, @NonNull LockableNestedScrollView modernHomePageScroll, @NonNull LinearLayout modernHomeStack, @NonNull ImageView modernPathInternetIcon, @NonNull View modernPathInternetNode, @NonNull LinearLayout modernPathRow, @NonNull ImageView modernPathServerIcon, @NonNull View modernPathServerNode, @NonNull ModernPathThreadView modernPathThreadInternet, @NonNull ModernPathThreadView modernPathThreadServer, @NonNull ImageView modernPathUserIcon, @NonNull View modernPathUserNode, @NonNull TextView modernProfileTraffic, @NonNull LinearLayout modernServerCard, @NonNull ImageButton modernServerEditBtn, @NonNull TextView modernServerFlagEmoji, @NonNull ImageView modernServerGlobe, @NonNull FrameLayout modernServerIconSlot, @NonNull TextView modernServerSubtitle, @NonNull TextView modernServerTitle, @NonNull FrameLayout modernSettingsOverlay, @NonNull TextView modernSpeedDown, @NonNull LinearLayout modernSpeedRow, @NonNull TextView modernSpeedUp, @NonNull LinearLayout modernSubscriptionCard, @NonNull TextView modernSubscriptionDetails, @NonNull NestedScrollView modernSubscriptionDetailsScroll, @NonNull TextView modernSubscriptionLastUpdated, @NonNull TextView modernSubscriptionTitle, @NonNull FrameLayout modernSubscriptionWrap, @NonNull ProgressBar modernTrafficBar, @NonNull FrameLayout modernTrafficBarContainer, @NonNull TextView modernTrafficBarText, @NonNull LinearLayout modernTroubleshoot, @NonNull TextView modernUpdateBadge, @NonNull Button pingAllButton, @NonNull TextView rx, @NonNull StatsBar stats, @NonNull TextView status, @NonNull FrameLayout subscriptionUpdateBannerHost, @NonNull View truenetWallScrim, @NonNull ImageView truenetWallpaper, @Nullable TextView tvPingResult, @Nullable TextView tvVpnStatus, @NonNull TextView tx, @NonNull TextView updateBadge, @NonNull TextView updateTopBanner, @NonNull TextView vpnDurationTimer) {
      // Plain assignments with no checks. The NonNull guarantee rests entirely on the checks in
      // bind; anything that reached this constructor another way could store nulls in fields
      // annotated NonNull.
      this.rootView = rootView;
      this.addConfigButton = addConfigButton;
      this.addConfigButtonContainer = addConfigButtonContainer;
      this.connectedGlow = connectedGlow;
      this.connectionTestText = connectionTestText;
      this.coordinator = coordinator;
      this.fab = fab;
      this.fabContainer = fabContainer;
      this.fabHalo = fabHalo;
      this.fabProgress = fabProgress;
      this.fabStack = fabStack;
      this.fabWave = fabWave;
      this.fragmentHolder = fragmentHolder;
      this.homeContentColumn = homeContentColumn;
      this.menuButton = menuButton;
      this.menuContainer = menuContainer;
      this.modemHelpButton = modemHelpButton;
      this.modernAnnounceMore = modernAnnounceMore;
      this.modernAnnounceRefresh = modernAnnounceRefresh;
      this.modernAnnounceScroll = modernAnnounceScroll;
      this.modernAnnounceText = modernAnnounceText;
      this.modernBtnKey = modernBtnKey;
      this.modernBtnProfile = modernBtnProfile;
      this.modernBtnProfileSub = modernBtnProfileSub;
      this.modernBtnProfileSubWrap = modernBtnProfileSubWrap;
      this.modernBtnProfileWrap = modernBtnProfileWrap;
      this.modernBtnRefreshSub = modernBtnRefreshSub;
      this.modernBtnSettings = modernBtnSettings;
      this.modernCabinetNotifyBadge = modernCabinetNotifyBadge;
      this.modernCabinetNotifyBadgeSub = modernCabinetNotifyBadgeSub;
      this.modernCheckMarks = modernCheckMarks;
      this.modernChecksIcon = modernChecksIcon;
      this.modernChecksLabel = modernChecksLabel;
      this.modernChecksRow = modernChecksRow;
      this.modernCompactList = modernCompactList;
      this.modernConnectionCheckSlot = modernConnectionCheckSlot;
      this.modernHeaderBar = modernHeaderBar;
      this.modernHeaderTitle = modernHeaderTitle;
      this.modernHomePageScroll = modernHomePageScroll;
      this.modernHomeStack = modernHomeStack;
      this.modernPathInternetIcon = modernPathInternetIcon;
      this.modernPathInternetNode = modernPathInternetNode;
      this.modernPathRow = modernPathRow;
      this.modernPathServerIcon = modernPathServerIcon;
      this.modernPathServerNode = modernPathServerNode;
      this.modernPathThreadInternet = modernPathThreadInternet;
      this.modernPathThreadServer = modernPathThreadServer;
      this.modernPathUserIcon = modernPathUserIcon;
      this.modernPathUserNode = modernPathUserNode;
      this.modernProfileTraffic = modernProfileTraffic;
      this.modernServerCard = modernServerCard;
      this.modernServerEditBtn = modernServerEditBtn;
      this.modernServerFlagEmoji = modernServerFlagEmoji;
      this.modernServerGlobe = modernServerGlobe;
      this.modernServerIconSlot = modernServerIconSlot;
      this.modernServerSubtitle = modernServerSubtitle;
      this.modernServerTitle = modernServerTitle;
      this.modernSettingsOverlay = modernSettingsOverlay;
      this.modernSpeedDown = modernSpeedDown;
      this.modernSpeedRow = modernSpeedRow;
      this.modernSpeedUp = modernSpeedUp;
      this.modernSubscriptionCard = modernSubscriptionCard;
      this.modernSubscriptionDetails = modernSubscriptionDetails;
      this.modernSubscriptionDetailsScroll = modernSubscriptionDetailsScroll;
      this.modernSubscriptionLastUpdated = modernSubscriptionLastUpdated;
      this.modernSubscriptionTitle = modernSubscriptionTitle;
      this.modernSubscriptionWrap = modernSubscriptionWrap;
      this.modernTrafficBar = modernTrafficBar;
      this.modernTrafficBarContainer = modernTrafficBarContainer;
      this.modernTrafficBarText = modernTrafficBarText;
      this.modernTroubleshoot = modernTroubleshoot;
      this.modernUpdateBadge = modernUpdateBadge;
      this.pingAllButton = pingAllButton;
      this.rx = rx;
      this.stats = stats;
      this.status = status;
      this.subscriptionUpdateBannerHost = subscriptionUpdateBannerHost;
      this.truenetWallScrim = truenetWallScrim;
      this.truenetWallpaper = truenetWallpaper;
      this.tvPingResult = tvPingResult;
      this.tvVpnStatus = tvVpnStatus;
      this.tx = tx;
      this.updateBadge = updateBadge;
      this.updateTopBanner = updateTopBanner;
      this.vpnDurationTimer = vpnDurationTimer;
   }

   /**
    * Turns an inflated root into a binding. Required views are looked up in a fixed order, and the
    * first one that returns null jumps out of the labeled block to the throw at the end. Optional
    * views are looked up inline without a check. The return sits inside the block, so reaching the
    * statement after the block means some required view was missing.
    */
   @NonNull
   public static LayoutMainBinding bind(@NonNull View rootView) {
      // Holds the id of the required view being looked up. Each required lookup assigns it just
      // before searching, so after a break it still names the view that failed, and the error
      // message can report that id and not the last id that succeeded.
      int id;
      // Labeled block used as a single exit for every missing required view. Each break skips the
      // remaining lookups and the constructor call and lands on the throw. For example, if
      // menu_container is absent, the lookups after it never run and the error names
      // menu_container.
      missingId: {
         id = R.id.add_config_button;
         // findChildViewById from the view binding library returns null when no match is found
         // under rootView; that null is what each check below tests. The cast happens before the
         // check, so a view of the wrong class throws ClassCastException here and does not reach
         // the missing-id path.
         ImageButton addConfigButton = (ImageButton)ViewBindings.findChildViewById(rootView, id);
         if (addConfigButton == null) {
            break missingId;
         }

         id = R.id.add_config_button_container;
         FrameLayout addConfigButtonContainer = (FrameLayout)ViewBindings.findChildViewById(rootView, id);
         if (addConfigButtonContainer == null) {
            break missingId;
         }

         // Optional lookups pass the id inline and leave the id variable untouched. That is
         // harmless, because the next required lookup sets id again before it can break. A null
         // result here is passed on to the constructor as is.
         ConnectedGlowView connectedGlow = (ConnectedGlowView)ViewBindings.findChildViewById(rootView, R.id.connected_glow);
         id = R.id.connection_test_text;
         TextView connectionTestText = (TextView)ViewBindings.findChildViewById(rootView, id);
         if (connectionTestText == null) {
            break missingId;
         }

         id = R.id.coordinator;
         CoordinatorLayout coordinator = (CoordinatorLayout)ViewBindings.findChildViewById(rootView, id);
         if (coordinator == null) {
            break missingId;
         }

         id = R.id.fab;
         ServiceButton fab = (ServiceButton)ViewBindings.findChildViewById(rootView, id);
         if (fab == null) {
            break missingId;
         }

         id = R.id.fab_container;
         ConstraintLayout fabContainer = (ConstraintLayout)ViewBindings.findChildViewById(rootView, id);
         if (fabContainer == null) {
            break missingId;
         }

         // Optional, so a tree without fab_halo still binds and fabHalo is stored as null. The
         // required fabProgress lookup that follows sets id itself, so it does not matter that
         // this line skips it.
         PowerHaloView fabHalo = (PowerHaloView)ViewBindings.findChildViewById(rootView, R.id.fab_halo);
         id = R.id.fabProgress;
         CircularProgressIndicator fabProgress = (CircularProgressIndicator)ViewBindings.findChildViewById(rootView, id);
         if (fabProgress == null) {
            break missingId;
         }

         // Optional lookup for fab_stack, treated like the other nullable views. A view under that
         // id of a class other than FrameLayout would still throw ClassCastException here.
         FrameLayout fabStack = (FrameLayout)ViewBindings.findChildViewById(rootView, R.id.fab_stack);
         id = R.id.fabWave;
         ImageView fabWave = (ImageView)ViewBindings.findChildViewById(rootView, id);
         if (fabWave == null) {
            break missingId;
         }

         id = R.id.fragment_holder;
         CoordinatorLayout fragmentHolder = (CoordinatorLayout)ViewBindings.findChildViewById(rootView, id);
         if (fragmentHolder == null) {
            break missingId;
         }

         id = R.id.home_content_column;
         LinearLayout homeContentColumn = (LinearLayout)ViewBindings.findChildViewById(rootView, id);
         if (homeContentColumn == null) {
            break missingId;
         }

         id = R.id.menu_button;
         ImageButton menuButton = (ImageButton)ViewBindings.findChildViewById(rootView, id);
         if (menuButton == null) {
            break missingId;
         }

         id = R.id.menu_container;
         FrameLayout menuContainer = (FrameLayout)ViewBindings.findChildViewById(rootView, id);
         if (menuContainer == null) {
            break missingId;
         }

         id = R.id.modem_help_button;
         Button modemHelpButton = (Button)ViewBindings.findChildViewById(rootView, id);
         if (modemHelpButton == null) {
            break missingId;
         }

         id = R.id.modern_announce_more;
         TextView modernAnnounceMore = (TextView)ViewBindings.findChildViewById(rootView, id);
         if (modernAnnounceMore == null) {
            break missingId;
         }

         id = R.id.modern_announce_refresh;
         ImageButton modernAnnounceRefresh = (ImageButton)ViewBindings.findChildViewById(rootView, id);
         if (modernAnnounceRefresh == null) {
            break missingId;
         }

         id = R.id.modern_announce_scroll;
         NestedScrollView modernAnnounceScroll = (NestedScrollView)ViewBindings.findChildViewById(rootView, id);
         if (modernAnnounceScroll == null) {
            break missingId;
         }

         id = R.id.modern_announce_text;
         TextView modernAnnounceText = (TextView)ViewBindings.findChildViewById(rootView, id);
         if (modernAnnounceText == null) {
            break missingId;
         }

         id = R.id.modern_btn_key;
         ImageButton modernBtnKey = (ImageButton)ViewBindings.findChildViewById(rootView, id);
         if (modernBtnKey == null) {
            break missingId;
         }

         id = R.id.modern_btn_profile;
         ImageButton modernBtnProfile = (ImageButton)ViewBindings.findChildViewById(rootView, id);
         if (modernBtnProfile == null) {
            break missingId;
         }

         id = R.id.modern_btn_profile_sub;
         ImageButton modernBtnProfileSub = (ImageButton)ViewBindings.findChildViewById(rootView, id);
         if (modernBtnProfileSub == null) {
            break missingId;
         }

         id = R.id.modern_btn_profile_sub_wrap;
         FrameLayout modernBtnProfileSubWrap = (FrameLayout)ViewBindings.findChildViewById(rootView, id);
         if (modernBtnProfileSubWrap == null) {
            break missingId;
         }

         id = R.id.modern_btn_profile_wrap;
         FrameLayout modernBtnProfileWrap = (FrameLayout)ViewBindings.findChildViewById(rootView, id);
         if (modernBtnProfileWrap == null) {
            break missingId;
         }

         // Optional lookup for modern_btn_refresh_sub. Unlike its neighbours it never breaks out
         // of the block, so binding goes on whether or not the button exists.
         ImageButton modernBtnRefreshSub = (ImageButton)ViewBindings.findChildViewById(rootView, R.id.modern_btn_refresh_sub);
         id = R.id.modern_btn_settings;
         ImageButton modernBtnSettings = (ImageButton)ViewBindings.findChildViewById(rootView, id);
         if (modernBtnSettings == null) {
            break missingId;
         }

         id = R.id.modern_cabinet_notify_badge;
         // No cast here, because the field type is View. This lookup can therefore only fail by
         // returning null, never by a ClassCastException.
         View modernCabinetNotifyBadge = ViewBindings.findChildViewById(rootView, id);
         if (modernCabinetNotifyBadge == null) {
            break missingId;
         }

         id = R.id.modern_cabinet_notify_badge_sub;
         View modernCabinetNotifyBadgeSub = ViewBindings.findChildViewById(rootView, id);
         if (modernCabinetNotifyBadgeSub == null) {
            break missingId;
         }

         id = R.id.modern_check_marks;
         TextView modernCheckMarks = (TextView)ViewBindings.findChildViewById(rootView, id);
         if (modernCheckMarks == null) {
            break missingId;
         }

         // Optional lookup for modern_checks_icon. The required modern_checks_label lookup right
         // after it sets id again before its own check.
         ImageView modernChecksIcon = (ImageView)ViewBindings.findChildViewById(rootView, R.id.modern_checks_icon);
         id = R.id.modern_checks_label;
         TextView modernChecksLabel = (TextView)ViewBindings.findChildViewById(rootView, id);
         if (modernChecksLabel == null) {
            break missingId;
         }

         id = R.id.modern_checks_row;
         LinearLayout modernChecksRow = (LinearLayout)ViewBindings.findChildViewById(rootView, id);
         if (modernChecksRow == null) {
            break missingId;
         }

         id = R.id.modern_compact_list;
         RecyclerView modernCompactList = (RecyclerView)ViewBindings.findChildViewById(rootView, id);
         if (modernCompactList == null) {
            break missingId;
         }

         id = R.id.modern_connection_check_slot;
         FrameLayout modernConnectionCheckSlot = (FrameLayout)ViewBindings.findChildViewById(rootView, id);
         if (modernConnectionCheckSlot == null) {
            break missingId;
         }

         id = R.id.modern_header_bar;
         LinearLayout modernHeaderBar = (LinearLayout)ViewBindings.findChildViewById(rootView, id);
         if (modernHeaderBar == null) {
            break missingId;
         }

         id = R.id.modern_header_title;
         TextView modernHeaderTitle = (TextView)ViewBindings.findChildViewById(rootView, id);
         if (modernHeaderTitle == null) {
            break missingId;
         }

         id = R.id.modern_home_page_scroll;
         // The cast checks the runtime class against LockableNestedScrollView. If the layout uses
         // a plain NestedScrollView for this id, binding throws ClassCastException here even
         // though the view exists.
         LockableNestedScrollView modernHomePageScroll = (LockableNestedScrollView)ViewBindings.findChildViewById(rootView, id);
         if (modernHomePageScroll == null) {
            break missingId;
         }

         id = R.id.modern_home_stack;
         LinearLayout modernHomeStack = (LinearLayout)ViewBindings.findChildViewById(rootView, id);
         if (modernHomeStack == null) {
            break missingId;
         }

         id = R.id.modern_path_internet_icon;
         ImageView modernPathInternetIcon = (ImageView)ViewBindings.findChildViewById(rootView, id);
         if (modernPathInternetIcon == null) {
            break missingId;
         }

         id = R.id.modern_path_internet_node;
         View modernPathInternetNode = ViewBindings.findChildViewById(rootView, id);
         if (modernPathInternetNode == null) {
            break missingId;
         }

         id = R.id.modern_path_row;
         LinearLayout modernPathRow = (LinearLayout)ViewBindings.findChildViewById(rootView, id);
         if (modernPathRow == null) {
            break missingId;
         }

         id = R.id.modern_path_server_icon;
         ImageView modernPathServerIcon = (ImageView)ViewBindings.findChildViewById(rootView, id);
         if (modernPathServerIcon == null) {
            break missingId;
         }

         id = R.id.modern_path_server_node;
         View modernPathServerNode = ViewBindings.findChildViewById(rootView, id);
         if (modernPathServerNode == null) {
            break missingId;
         }

         id = R.id.modern_path_thread_internet;
         ModernPathThreadView modernPathThreadInternet = (ModernPathThreadView)ViewBindings.findChildViewById(rootView, id);
         if (modernPathThreadInternet == null) {
            break missingId;
         }

         id = R.id.modern_path_thread_server;
         ModernPathThreadView modernPathThreadServer = (ModernPathThreadView)ViewBindings.findChildViewById(rootView, id);
         if (modernPathThreadServer == null) {
            break missingId;
         }

         id = R.id.modern_path_user_icon;
         ImageView modernPathUserIcon = (ImageView)ViewBindings.findChildViewById(rootView, id);
         if (modernPathUserIcon == null) {
            break missingId;
         }

         id = R.id.modern_path_user_node;
         View modernPathUserNode = ViewBindings.findChildViewById(rootView, id);
         if (modernPathUserNode == null) {
            break missingId;
         }

         id = R.id.modern_profile_traffic;
         TextView modernProfileTraffic = (TextView)ViewBindings.findChildViewById(rootView, id);
         if (modernProfileTraffic == null) {
            break missingId;
         }

         id = R.id.modern_server_card;
         LinearLayout modernServerCard = (LinearLayout)ViewBindings.findChildViewById(rootView, id);
         if (modernServerCard == null) {
            break missingId;
         }

         id = R.id.modern_server_edit_btn;
         ImageButton modernServerEditBtn = (ImageButton)ViewBindings.findChildViewById(rootView, id);
         if (modernServerEditBtn == null) {
            break missingId;
         }

         id = R.id.modern_server_flag_emoji;
         TextView modernServerFlagEmoji = (TextView)ViewBindings.findChildViewById(rootView, id);
         if (modernServerFlagEmoji == null) {
            break missingId;
         }

         id = R.id.modern_server_globe;
         ImageView modernServerGlobe = (ImageView)ViewBindings.findChildViewById(rootView, id);
         if (modernServerGlobe == null) {
            break missingId;
         }

         id = R.id.modern_server_icon_slot;
         FrameLayout modernServerIconSlot = (FrameLayout)ViewBindings.findChildViewById(rootView, id);
         if (modernServerIconSlot == null) {
            break missingId;
         }

         id = R.id.modern_server_subtitle;
         TextView modernServerSubtitle = (TextView)ViewBindings.findChildViewById(rootView, id);
         if (modernServerSubtitle == null) {
            break missingId;
         }

         id = R.id.modern_server_title;
         TextView modernServerTitle = (TextView)ViewBindings.findChildViewById(rootView, id);
         if (modernServerTitle == null) {
            break missingId;
         }

         id = R.id.modern_settings_overlay;
         FrameLayout modernSettingsOverlay = (FrameLayout)ViewBindings.findChildViewById(rootView, id);
         if (modernSettingsOverlay == null) {
            break missingId;
         }

         id = R.id.modern_speed_down;
         TextView modernSpeedDown = (TextView)ViewBindings.findChildViewById(rootView, id);
         if (modernSpeedDown == null) {
            break missingId;
         }

         id = R.id.modern_speed_row;
         LinearLayout modernSpeedRow = (LinearLayout)ViewBindings.findChildViewById(rootView, id);
         if (modernSpeedRow == null) {
            break missingId;
         }

         id = R.id.modern_speed_up;
         TextView modernSpeedUp = (TextView)ViewBindings.findChildViewById(rootView, id);
         if (modernSpeedUp == null) {
            break missingId;
         }

         id = R.id.modern_subscription_card;
         LinearLayout modernSubscriptionCard = (LinearLayout)ViewBindings.findChildViewById(rootView, id);
         if (modernSubscriptionCard == null) {
            break missingId;
         }

         id = R.id.modern_subscription_details;
         TextView modernSubscriptionDetails = (TextView)ViewBindings.findChildViewById(rootView, id);
         if (modernSubscriptionDetails == null) {
            break missingId;
         }

         id = R.id.modern_subscription_details_scroll;
         NestedScrollView modernSubscriptionDetailsScroll = (NestedScrollView)ViewBindings.findChildViewById(rootView, id);
         if (modernSubscriptionDetailsScroll == null) {
            break missingId;
         }

         id = R.id.modern_subscription_last_updated;
         TextView modernSubscriptionLastUpdated = (TextView)ViewBindings.findChildViewById(rootView, id);
         if (modernSubscriptionLastUpdated == null) {
            break missingId;
         }

         id = R.id.modern_subscription_title;
         TextView modernSubscriptionTitle = (TextView)ViewBindings.findChildViewById(rootView, id);
         if (modernSubscriptionTitle == null) {
            break missingId;
         }

         id = R.id.modern_subscription_wrap;
         FrameLayout modernSubscriptionWrap = (FrameLayout)ViewBindings.findChildViewById(rootView, id);
         if (modernSubscriptionWrap == null) {
            break missingId;
         }

         id = R.id.modern_traffic_bar;
         ProgressBar modernTrafficBar = (ProgressBar)ViewBindings.findChildViewById(rootView, id);
         if (modernTrafficBar == null) {
            break missingId;
         }

         id = R.id.modern_traffic_bar_container;
         FrameLayout modernTrafficBarContainer = (FrameLayout)ViewBindings.findChildViewById(rootView, id);
         if (modernTrafficBarContainer == null) {
            break missingId;
         }

         id = R.id.modern_traffic_bar_text;
         TextView modernTrafficBarText = (TextView)ViewBindings.findChildViewById(rootView, id);
         if (modernTrafficBarText == null) {
            break missingId;
         }

         id = R.id.modern_troubleshoot;
         LinearLayout modernTroubleshoot = (LinearLayout)ViewBindings.findChildViewById(rootView, id);
         if (modernTroubleshoot == null) {
            break missingId;
         }

         id = R.id.modern_update_badge;
         TextView modernUpdateBadge = (TextView)ViewBindings.findChildViewById(rootView, id);
         if (modernUpdateBadge == null) {
            break missingId;
         }

         id = R.id.ping_all_button;
         Button pingAllButton = (Button)ViewBindings.findChildViewById(rootView, id);
         if (pingAllButton == null) {
            break missingId;
         }

         id = R.id.rx;
         TextView rx = (TextView)ViewBindings.findChildViewById(rootView, id);
         if (rx == null) {
            break missingId;
         }

         id = R.id.stats;
         // The custom StatsBar type is cast the same way; a mismatch throws before the null check
         // runs.
         StatsBar stats = (StatsBar)ViewBindings.findChildViewById(rootView, id);
         if (stats == null) {
            break missingId;
         }

         id = R.id.status;
         TextView status = (TextView)ViewBindings.findChildViewById(rootView, id);
         if (status == null) {
            break missingId;
         }

         id = R.id.subscription_update_banner_host;
         FrameLayout subscriptionUpdateBannerHost = (FrameLayout)ViewBindings.findChildViewById(rootView, id);
         if (subscriptionUpdateBannerHost == null) {
            break missingId;
         }

         id = R.id.truenet_wall_scrim;
         View truenetWallScrim = ViewBindings.findChildViewById(rootView, id);
         if (truenetWallScrim == null) {
            break missingId;
         }

         id = R.id.truenet_wallpaper;
         ImageView truenetWallpaper = (ImageView)ViewBindings.findChildViewById(rootView, id);
         if (truenetWallpaper == null) {
            break missingId;
         }

         // tv_ping_result and tv_vpn_status are both optional and read back to back without
         // checks. Their nulls go straight to the constructor, while tx, the next required view,
         // sets id before it is searched.
         TextView tvPingResult = (TextView)ViewBindings.findChildViewById(rootView, R.id.tv_ping_result);
         TextView tvVpnStatus = (TextView)ViewBindings.findChildViewById(rootView, R.id.tv_vpn_status);
         id = R.id.tx;
         TextView tx = (TextView)ViewBindings.findChildViewById(rootView, id);
         if (tx == null) {
            break missingId;
         }

         id = R.id.update_badge;
         TextView updateBadge = (TextView)ViewBindings.findChildViewById(rootView, id);
         if (updateBadge == null) {
            break missingId;
         }

         id = R.id.update_top_banner;
         TextView updateTopBanner = (TextView)ViewBindings.findChildViewById(rootView, id);
         if (updateTopBanner == null) {
            break missingId;
         }

         id = R.id.vpn_duration_timer;
         TextView vpnDurationTimer = (TextView)ViewBindings.findChildViewById(rootView, id);
         if (vpnDurationTimer == null) {
            break missingId;
         }

         // Reached only when every required lookup found a view. The root is cast to FrameLayout
         // here, so a root of another class throws ClassCastException after all lookups have
         // succeeded. Arguments are listed in the same order as the constructor parameters, and
         // that order must stay in sync when views are added or removed.
         return new LayoutMainBinding((FrameLayout)rootView, addConfigButton, addConfigButtonContainer, connectedGlow, connectionTestText, coordinator, fab, fabContainer, fabHalo, fabProgress, fabStack, fabWave, fragmentHolder, homeContentColumn, menuButton, menuContainer, modemHelpButton, modernAnnounceMore, modernAnnounceRefresh, modernAnnounceScroll, modernAnnounceText, modernBtnKey, modernBtnProfile, modernBtnProfileSub, modernBtnProfileSubWrap, modernBtnProfileWrap, modernBtnRefreshSub, modernBtnSettings, modernCabinetNotifyBadge, modernCabinetNotifyBadgeSub, modernCheckMarks, modernChecksIcon, modernChecksLabel, modernChecksRow, modernCompactList, modernConnectionCheckSlot, modernHeaderBar, modernHeaderTitle, modernHomePageScroll, modernHomeStack, modernPathInternetIcon, modernPathInternetNode, modernPathRow, modernPathServerIcon, modernPathServerNode, modernPathThreadInternet, modernPathThreadServer, modernPathUserIcon, modernPathUserNode, modernProfileTraffic, modernServerCard, modernServerEditBtn, modernServerFlagEmoji, modernServerGlobe, modernServerIconSlot, modernServerSubtitle, modernServerTitle, modernSettingsOverlay, modernSpeedDown, modernSpeedRow, modernSpeedUp, modernSubscriptionCard, modernSubscriptionDetails, modernSubscriptionDetailsScroll, modernSubscriptionLastUpdated, modernSubscriptionTitle, modernSubscriptionWrap, modernTrafficBar, modernTrafficBarContainer, modernTrafficBarText, modernTroubleshoot, modernUpdateBadge, pingAllButton, rx, stats, status, subscriptionUpdateBannerHost, truenetWallScrim, truenetWallpaper, tvPingResult, tvVpnStatus, tx, updateBadge, updateTopBanner, vpnDurationTimer);
      }

      // Reached only through a break. getResourceName turns the stored id into its full resource
      // name, which has the form package:id/entry, so the message names the missing view in a
      // readable way. The NullPointerException comes from this code, not from dereferencing a
      // null, and no binding is returned.
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
   }

   @NonNull
   public static LayoutMainBinding inflate(@NonNull LayoutInflater inflater) {
      // Shortcut for the three-argument inflate with no parent and no attaching. The new tree has
      // no parent, so the caller must place getRoot() in a hierarchy itself, for example with
      // setContentView.
      return inflate(inflater, null, false);
   }

   @NonNull
   public View getRoot() {
      // Satisfies the ViewBinding contract by delegating to getRootFrame. The value is the same
      // root object, returned as a plain View instead of FrameLayout.
      return this.getRootFrame();
   }

   /**
    * Inflates layout_main and binds it. When attachToParent is true, parent must be non-null,
    * because the root is added with parent.addView and a null parent throws NullPointerException
    * there. When false, parent may be null or serve only to supply layout parameters to the
    * inflater.
    */
   @NonNull
   public static LayoutMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
      // Always inflates with attachToRoot false, even when the caller wants the view attached.
      // With false, the inflater returns the root of the new layout itself, which bind needs. With
      // true and a non-null parent it would return the parent instead, and bind would search and
      // cast the wrong view.
      View root = inflater.inflate(R.layout.layout_main, parent, false);
      // Attaching is done here by hand, after inflation, so the returned root stays the layout's
      // own root. The view is added at the end of the parent's children with the layout parameters
      // the inflater built from parent.
      if (attachToParent) {
         parent.addView(root);
      }

      // Binding runs after any attaching, and its lookups search only under root, so attaching
      // does not change which views it finds. If a required view is missing, bind throws after the
      // root has already been added to parent, and the caller gets no binding for that attached
      // tree.
      return bind(root);
   }

   @NonNull
   public FrameLayout getRootFrame() {
      // Returns the stored root with its FrameLayout type, so callers that need FrameLayout
      // members can skip the cast that getRoot would require. The value never changes after
      // construction, and bind's check keeps it from being null.
      return this.rootView;
   }
}
