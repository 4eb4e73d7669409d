/*
 * Checks the gallery path of the QR scanner from start to finish. A QR image holding a SOCKS share
 * link is written to the app cache, and the scanner activity is built. Its picker request is
 * answered with that file, and the test polls the database until the profile appears in the group
 * selected for import. The picker is reached by clicking ivFlashlight, so the test goes by the
 * intent the click starts, not by the view's name.
 */
package io.nekohasekai.sagernet.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import com.king.zxing.util.CodeUtils
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.declineRoomInvalidationService
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScannerActivityTest {

    @Before
    fun setUp() {
        declineRoomInvalidationService()
    }

    /** A QR code read from an image picked in the gallery imports the share link it holds. */
    @Test
    fun scanningAnImageImportsItsLink() {
        // 400 is the side of the square QR bitmap in pixels.
        val qr = CodeUtils.createQRCode("socks5://10.0.0.9:1080#Q", 400)
        val f = File(SagerNet.application.cacheDir, "q.png")
        f.outputStream().use { qr.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The group is read before the activity is built, because the import is expected to land
        // in this group.
        val groupId = DataStore.selectedGroupForImport()
        val activity = Robolectric.buildActivity(ScannerActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.ivFlashlight).performClick()
        // The sequence yields each started activity until none is left, skipping any that are not
        // the content picker; if none matches, first throws.
        val pick = generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .first { it.intent.action == Intent.ACTION_GET_CONTENT }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        // The import finishes asynchronously, so the loop idles the main looper and sleeps 20 ms
        // until a profile appears or 5 seconds pass.
        val end = System.currentTimeMillis() + 5000
        while (SagerDatabase.proxyDao.getByGroup(groupId).isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // The display name "Q" comes from the link's "#Q" fragment.
        assertEquals(listOf("Q"), SagerDatabase.proxyDao.getByGroup(groupId).map { it.displayName() })
    }
}
