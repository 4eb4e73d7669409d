/*
 * Drives ModernServerPickerBottomSheet in pick mode inside a bare AppCompatActivity. A group and a
 * TRSL profile named home are created first. The sheet is then shown from a host fragment under
 * the request key home_server, and its row for home is clicked. The chosen id comes back through
 * the activity's fragment result listener, and the sheet is expected to have removed itself.
 * Because the list fills asynchronously, the test lays out the RecyclerView by hand, again and
 * again, until the row appears.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.sagernet.R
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
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ServerPickerTest {

    /** A setting's picker lists the database's servers; tapping one posts its id under the caller's key and closes. */
    @Test
    fun pickingAServerForASettingPostsItsId() {
        declineRoomInvalidationService()
        // createGroup and createProfile are suspend calls; picked is the new profile, whose id the
        // sheet should post back.
        val picked = runBlocking {
            val groupId = GroupManager.createGroup(ProxyGroup(name = "setting")).id
            ProfileManager.createProfile(groupId, TrslBean().apply { name = "home" })
        }
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // showForPick takes a fragment, so an empty Fragment is attached with commitNow before the
        // sheet is shown from it.
        val host = Fragment()
        activity.supportFragmentManager.beginTransaction().add(host, "host").commitNow()
        var result = -1L
        // The listener is tied to the activity's lifecycle; result stays -1 if nothing is posted
        // under home_server, so the final check fails.
        activity.supportFragmentManager.setFragmentResultListener("home_server", activity) { _, bundle ->
            result = bundle.getLong(ModernServerPickerBottomSheet.RESULT_PROFILE_ID)
        }
        ModernServerPickerBottomSheet.showForPick(host, "home_server", 0L)
        ShadowLooper.idleMainLooper()
        // In pick mode the sheet is expected under the tag modern_server_picker_pick; the cast
        // fails if something else holds it.
        val sheet = activity.supportFragmentManager.findFragmentByTag("modern_server_picker_pick") as ModernServerPickerBottomSheet
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.picker_list)
        var row: View? = null
        // Up to 200 tries of about 20 ms each, so roughly 4 seconds, wait for the adapter to be
        // filled and bound.
        for (attempt in 0 until 200) {
            ShadowLooper.idleMainLooper()
            // A fixed 1080 by 20000 size lets the RecyclerView bind every row at once, so
            // findViewHolderForAdapterPosition can reach the home row.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 20000)
            row = (0 until (list.adapter?.itemCount ?: 0)).firstNotNullOfOrNull { position ->
                list.findViewHolderForAdapterPosition(position)?.itemView?.takeIf {
                    // A row counts only if it has the select area and its title reads home; titled
                    // rows without the area are skipped.
                    it.findViewById<View>(R.id.picker_row_select_area) != null &&
                        it.findViewById<TextView>(R.id.picker_title).text.toString() == "home"
                }
            }
            if (row != null) break
            Thread.sleep(20)
        }
        // If the row never appeared, the !! throws here instead of clicking.
        row!!.findViewById<View>(R.id.picker_row_select_area).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(picked.id, result)
        // After a pick the sheet's tag must no longer resolve to a fragment.
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("modern_server_picker_pick"))
    }
}
