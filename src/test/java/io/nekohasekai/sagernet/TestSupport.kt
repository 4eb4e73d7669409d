package io.nekohasekai.sagernet

import android.content.ComponentName
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Room's invalidation service of the settings database is not the subject of a test: its binding is declined. */
fun declineRoomInvalidationService() {
    val app = SagerNet.application
    shadowOf(app).declareComponentUnbindable(ComponentName(app, "androidx.room.MultiInstanceInvalidationService"))
}

/** Runs the main looper and its clock until [condition] holds; fails after 10 s. */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
}
