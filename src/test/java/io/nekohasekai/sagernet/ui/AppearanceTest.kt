/*
 * Checks the appearance screens: the launcher icon picker, theme cards, the palette editor, the
 * home widget and the icon cropper. Each test clicks, drains the main looper so posted work runs,
 * then reads the outcome from DataStore, the package manager's component state, the broadcasts
 * sent or the files written. The find helper matches views by exact visible text, including
 * hard-coded Cyrillic labels, so changing those labels breaks these tests.
 */
package io.nekohasekai.sagernet.ui

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.declineRoomInvalidationService
import io.nekohasekai.sagernet.widget.VpnHomeWidget
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Native graphics mode makes Bitmap compress and decode produce real pixels, which the crop test
 * measures.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppearanceTest {

    /**
     * Looked up on each access since Robolectric makes a new application per test.
     */
    private val app get() = SagerNet.application

    @Before
    fun setUp() {
        declineRoomInvalidationService()
    }

    /**
     * Depth-first search that returns the first TextView whose text equals text exactly, or null;
     * children are visited in index order.
     */
    private fun find(v: View, text: String): View? {
        if (v is TextView && v.text.toString() == text) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), text)?.let { return it }
        return null
    }

    /**
     * Aliases are named by class in the app's package; the result is one of PackageManager's
     * COMPONENT_ENABLED_STATE values.
     */
    private fun aliasState(alias: String) = app.packageManager
        .getComponentEnabledSetting(ComponentName(app, "io.nekohasekai.sagernet.$alias"))

    /** Tapping an icon tile stores it and leaves only its launcher alias enabled. */
    @Test
    fun iconTileEnablesItsAliasOnly() {
        val activity = Robolectric.buildActivity(AppIconActivity::class.java).setup().get()
        // The green tile is found through its string title, so the test does not depend on the
        // grid's order.
        val title = find(activity.findViewById(R.id.icon_grid), activity.getString(R.string.app_icon_green))!!
        // the tile (the inflated cell) holding the title takes the tap
        generateSequence(title) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        // The alias switch and the DataStore write are expected to be done once posted work is
        // drained.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("green", DataStore.appIconId)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, aliasState("LauncherIconGreen"))
        // Checking default and cat as disabled shows that only the picked alias stays enabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, aliasState("LauncherIconDefault"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, aliasState("LauncherIconCat"))
    }

    /** Picking an appearance card stores its code and rebuilds the screen with it. */
    @Test
    fun appearanceCardStoresAndRecreates() {
        // Starting from code 0 means a stored 4 can only come from the purple card.
        DataStore.themeAppearance = 0
        // The controller is kept because recreate swaps the activity it holds; comparing before
        // and after shows the screen was rebuilt.
        val controller = Robolectric.buildActivity(ThemeAppearanceActivity::class.java).setup()
        val before = controller.get()
        before.findViewById<View>(R.id.theme_card_purple).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(4, DataStore.themeAppearance)
        assertNotSame(before, controller.get())
    }

    /** Confirming a colour of the palette editor stores it and turns the custom appearance on. */
    @Test
    fun paletteColourIsStored() {
        // Resetting to 0 makes the later 5 show that the editor switched the custom appearance on.
        DataStore.themeAppearance = 0
        val activity = Robolectric.buildActivity(CustomPaletteActivity::class.java).setup().get()
        // Opens the colour dialog for the window colour by its label.
        find(activity.window.decorView, "Цвет окон")!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The colour picker is the latest dialog; its positive button is pressed without picking a
        // different colour.
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(5, DataStore.themeAppearance)
        // customPalette is a JSON object string; its window key holds the confirmed colour.
        assertEquals("#24242C", JSONObject(DataStore.customPalette).getString("window"))
    }

    /** A placed widget redraws on the app's update broadcast and its button stops a running VPN. */
    @Test
    fun widgetShowsStateAndToggles() {
        // Stopped when the widget is created, then Connected before the update broadcast, so the
        // shown status proves the broadcast redrew it.
        DataStore.serviceState = BaseService.State.Stopped
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(VpnHomeWidget::class.java, R.layout.widget_vpn)
        DataStore.serviceState = BaseService.State.Connected
        // An explicit broadcast to the provider class with the standard update action.
        app.sendBroadcast(Intent(app, VpnHomeWidget::class.java).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
        shadowOf(Looper.getMainLooper()).idle()
        val view = widgets.getViewFor(id)
        assertEquals(app.getString(R.string.vpn_connected), view.findViewById<TextView>(R.id.widget_status).text.toString())
        // With the state Connected, the power button is expected to send the service's CLOSE
        // broadcast, which the shadow records.
        view.findViewById<View>(R.id.widget_power).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == BaseService.Action.CLOSE })
    }

    /** A picked image, cropped and saved with the button under it, becomes the VPN button's custom icon. */
    @Test
    fun croppedImageBecomesVpnIcon() {
        // A non-square 300 by 200 PNG is written to the cache as the picked image.
        val picked = File(app.cacheDir, "picked.png")
        picked.outputStream().use {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // The intent carries the image URI as data, and kind vpn targets the VPN button's icon.
        val controller = Robolectric.buildActivity(
            IconCropActivity::class.java,
            Intent(app, IconCropActivity::class.java).setData(Uri.fromFile(picked)).putExtra("kind", "vpn"),
        ).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val window = controller.get().window.decorView
        val save = find(window, "Сохранить иконку")!!
        // Below the crop square and inside the window, where a finger reaches it.
        val at = IntArray(2).also { save.getLocationInWindow(it) }
        // The button must have a width, and its right and bottom edges must lie within the decor
        // view.
        assertTrue(save.width > 0 && at[0] + save.width <= window.width && at[1] + save.height <= window.height)
        save.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("custom", DataStore.vpnButtonStyle)
        assertEquals(File(app.filesDir, "custom-vpn-icon.png").absolutePath, DataStore.customVpnIcon)
        // The saved icon is 432 pixels wide although the source is only 300 wide, so saving
        // rescales rather than copying the crop pixel for pixel.
        assertEquals(432, BitmapFactory.decodeFile(DataStore.customVpnIcon).width)
        // Saving also closes the cropper.
        assertTrue(controller.get().isFinishing)
    }
}
