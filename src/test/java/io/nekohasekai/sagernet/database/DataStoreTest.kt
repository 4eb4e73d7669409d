package io.nekohasekai.sagernet.database

import androidx.room.Room
import io.nekohasekai.sagernet.GroupType
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.preference.PublicDatabase
import io.nekohasekai.sagernet.database.preference.RoomPreferenceDataStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataStoreTest {

    /** Settings written through DataStore are read back by a new database instance, as after a restart. */
    @Test
    fun settingsSurviveRestart() {
        DataStore.selectedProxy = 42L
        DataStore.connectionTestURL = "https://example.com/generate_204"
        DataStore.persistAcrossReboot = true
        DataStore.setAutoBalancerExcludedProfiles(7L, setOf(3L, 5L))

        val file = PublicDatabase.instance.openHelper.writableDatabase.path!!
        val reopened = Room.databaseBuilder(SagerNet.application, PublicDatabase::class.java, file)
            .allowMainThreadQueries().build()
        val store = RoomPreferenceDataStore(reopened.keyValuePairDao())
        assertEquals(42L, store.getLong("selectedProxy", 0L))
        assertEquals("https://example.com/generate_204", store.getString("connectionTestURL"))
        // The settings screens switch this one under the key "isAutoConnect".
        assertEquals(true, store.getBoolean("isAutoConnect", false))
        assertEquals(setOf("3", "5"), store.getStringSet("autoBalancerExcludedProfiles_7", null))
        reopened.close()
    }

    /** While a subscription group is shown, imported profiles go to the manual group, not into the subscription. */
    @Test
    fun importsAvoidSubscriptionGroups() {
        DataStore.selectedGroup = SagerDatabase.groupDao.createGroup(ProxyGroup(type = GroupType.SUBSCRIPTION))
        assertEquals(ManualServersGroup.ensureId(), DataStore.selectedGroupForImport())
        assertEquals(GroupType.SUBSCRIPTION, DataStore.currentGroup().type)
    }
}
