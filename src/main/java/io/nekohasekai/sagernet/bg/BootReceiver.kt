package io.nekohasekai.sagernet.bg

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher

/** Connects when the device has started, if the user asked for it; a failed start can fall back to the auto balancer. */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED || !DataStore.persistAcrossReboot || SagerNet.started) return
        SagerNet.startService()
        if (DataStore.bootAutoBalancerOnFail) runOnDefaultDispatcher {
            SagerNet.awaitServiceSettled()
            if (DataStore.serviceState != BaseService.State.Stopped) return@runOnDefaultDispatcher
            // The selected server's group's balancer, else the first one anywhere.
            val selected = SagerDatabase.proxyDao.getById(DataStore.selectedProxy)?.takeIf { !it.isAutoBalancer() }
                ?: return@runOnDefaultDispatcher
            val balancer = SagerDatabase.proxyDao.getByGroup(selected.groupId).firstOrNull { it.isAutoBalancer() }
                ?: SagerDatabase.proxyDao.getAll().firstOrNull { it.isAutoBalancer() } ?: return@runOnDefaultDispatcher
            DataStore.selectedProxy = balancer.id
            DataStore.currentProfile = balancer.id
            SagerNet.startService()
        }
    }
}
