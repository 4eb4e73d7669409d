/*
 * Checks the compact home list end to end. Two profiles are written to a new group, the main
 * screen is built in the compact style, and the row titled chosen is tapped until
 * DataStore.selectedProxy holds its id. Loading and selection finish off the main thread, so both
 * steps poll up to 200 times, 20 ms apart, idling the looper each round. The previous appTheme is
 * saved and put back before the final assertion.
 */
package io.nekohasekai.sagernet.ui

import android.content.ComponentName
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.declineRoomInvalidationService
import io.nekohasekai.sagernet.fmt.trsl.TrslBean
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CompactHomeListTest {

    /** In the compact home style the home list shows the database's servers, and a tap makes one the active server. */
    @Test
    fun tappingAServerInTheCompactListSelectsIt() {
        // Called inside the test because this class has no @Before.
        declineRoomInvalidationService()
        // The VPN service is not the subject here either: the home screen stays unbound.
        shadowOf(SagerNet.application).declareComponentUnbindable(
            ComponentName(SagerNet.application, io.nekohasekai.sagernet.bg.VpnService::class.java)
        )
        // The app's start may have bound Room's service already; Robolectric answers that bind with no component name.
        runCatching { org.robolectric.shadows.ShadowLooper.idleMainLooper() }
        val theme = DataStore.appTheme
        DataStore.appTheme = 24 // compact home style
        // runBlocking returns the last createProfile result, so chosen is the second profile;
        // other makes sure the tap picks by row rather than by being the only one.
        val chosen = runBlocking {
            val groupId = GroupManager.createGroup(ProxyGroup(name = "compact")).id
            ProfileManager.createProfile(groupId, TrslBean().apply { name = "other" })
            ProfileManager.createProfile(groupId, TrslBean().apply { name = "chosen" })
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.modern_compact_list)
        var row: View? = null
        // Each round idles, then measures the list at 1080 by 20000 so every row gets a view
        // holder; without a layout, findViewHolderForAdapterPosition returns null.
        for (attempt in 0 until 200) {
            ShadowLooper.idleMainLooper()
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 20000)
            // Scans every adapter position for a bound row whose picker_title reads chosen; a null
            // adapter counts as zero items.
            row = (0 until (list.adapter?.itemCount ?: 0)).firstNotNullOfOrNull { position ->
                list.findViewHolderForAdapterPosition(position)?.itemView?.takeIf {
                    it.findViewById<TextView>(R.id.picker_title)?.text?.toString() == "chosen"
                }
            }
            if (row != null) break
            Thread.sleep(20)
        }
        // row!! throws if 200 rounds, about four seconds of sleeps, never showed the row.
        row!!.findViewById<View>(R.id.compact_server_content).performClick()
        for (attempt in 0 until 200) {
            ShadowLooper.idleMainLooper()
            // Breaks as soon as the selection lands; otherwise the loop runs out and the assertion
            // below fails.
            if (DataStore.selectedProxy == chosen.id) break
            Thread.sleep(20)
        }
        // Restored before the assertion so a failure still leaves the style as it was.
        DataStore.appTheme = theme
        assertEquals(chosen.id, DataStore.selectedProxy)
    }
}
