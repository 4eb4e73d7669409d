/*
 * Builds the navigation drawer shown inside MainActivity. onCreateView inflates the drawer binding
 * and returns it untouched when the host is not a MainActivity. Otherwise it sets the theme
 * background and wires each row to open a screen and then close the drawer. The route row is
 * hidden in the modern home style, and the traffic row only shows when the Clash API is enabled.
 * The four static methods perform the same actions in the form that the shared listener classes
 * call with a captured activity or fragment.
 */
package io.nekohasekai.sagernet.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.database.DataStore;
import io.nekohasekai.sagernet.databinding.LayoutNavDrawerBinding;
import io.nekohasekai.sagernet.ktx.BrowsersKt;
import io.nekohasekai.sagernet.utils.Theme;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class MenuFragment extends Fragment {
  public MenuFragment() {
    // Passing the layout id lets Fragment inflate it by default, but onCreateView below replaces
    // that with its own binding.
    super(R.layout.layout_nav_drawer);
  }

  // Click handlers invoked through the shared synthetic listener classes.
  public static void onConfigurationClick(MainActivity activity, View view) {
    // Every handler here shows the target screen first and closes the drawer afterwards.
    activity.displayConfigurationEditor();
    activity.closeMenu();
  }

  public static void onFooterClick(MenuFragment fragment, View view) {
    BrowsersKt.launchCustomTab(fragment.requireContext(), "https://app-home.example");
  }

  public static void onFolderItemClick(MainActivity activity, LinearLayout layout, View view) {
    // The row's own view id doubles as the destination id, so each drawer row's id has to be one
    // that displayFragmentWithId recognises.
    activity.displayFragmentWithId(layout.getId());
    activity.closeMenu();
  }

  public static void onRouteClick(MainActivity activity, View view) {
    activity.displayFragmentWithId(R.id.nav_route);
    activity.closeMenu();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToParent is false because the fragment manager adds the returned view to the container
    // itself.
    LayoutNavDrawerBinding binding = LayoutNavDrawerBinding.inflate(inflater, container, false);
    MainActivity activity = null;
    FragmentActivity current = getActivity();
    if (current instanceof MainActivity) {
      activity = (MainActivity) current;
    }
    final MainActivity mainActivity = activity;
    // With no MainActivity host, no background or listeners are set, so the drawer rows do nothing
    // when tapped.
    if (mainActivity == null) {
      return binding.getRoot();
    }
    binding.getRoot().setBackgroundResource(Theme.INSTANCE.currentBackgroundRes());
    binding.navConfiguration.setOnClickListener((v) -> {
      mainActivity.displayConfigurationEditor();
      mainActivity.closeMenu();
    });
    // The route row is hidden in the modern home style but still receives a listener below.
    binding.navRoute.setVisibility(Theme.INSTANCE.isModernHomeStyle() ? View.GONE : View.VISIBLE);
    binding.navRoute.setOnClickListener((v) -> {
      mainActivity.displayFragmentWithId(R.id.nav_route);
      mainActivity.closeMenu();
    });

    // These five rows share one handler shape that opens the screen matching the row's id.
    List<LinearLayout> folderItems = CollectionsKt.listOf(
        binding.navSettings,
        binding.navLogcat,
        binding.navTraffic,
        binding.navTools,
        binding.navAbout);
    for (LinearLayout view : folderItems) {
      view.setOnClickListener((v) -> {
        // Each lambda captures its own row, so tapping the settings row passes navSettings' id.
        mainActivity.displayFragmentWithId(view.getId());
        mainActivity.closeMenu();
      });
    }
    // Visibility is applied after the listeners, so the traffic row keeps its listener even while
    // hidden.
    binding.navTraffic.setVisibility(DataStore.INSTANCE.getEnableClashAPI() ? View.VISIBLE : View.GONE);
    binding.drawerFooter.setOnClickListener((v) ->
        BrowsersKt.launchCustomTab(requireContext(), "https://app-home.example"));
    return binding.getRoot();
  }
}
