/*
 * Binds a client to the service class that the current mode selects, and passes the service's
 * callbacks on to a Callback on the main thread. connect binds with the SERVICE action.
 * onServiceConnected registers serviceCallback under the connection id, and disconnect or a
 * service disconnect unregisters it. callbackRegistered tracks that registration so it is undone
 * at most once. A binder death also clears it, because the remote list drops callbacks of dead
 * processes by itself.
 */
package io.nekohasekai.sagernet.bg

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.aidl.ISagerNetServiceCallback
import io.nekohasekai.sagernet.aidl.SpeedDisplayData
import io.nekohasekai.sagernet.aidl.TrafficData
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.runOnMainDispatcher

/**
 * A client's binding to the running service. Its callback hears of every state change on the main
 * thread; the connection id tells the service who is listening (only the foreground main screen gets
 * speed and traffic).
 */
class SagerConnection(
    private var connectionId: Int,
    private val listenForDeath: Boolean = false,
) : ServiceConnection, IBinder.DeathRecipient {

    companion object {
        /** The main screen while in front (MainActivity switches to 3 when it goes to the background). */
        const val CONNECTION_ID_MAIN_ACTIVITY_FOREGROUND = 2

        /** One id per quick-settings tile slot, so several tiles can be bound at once. */
        fun subscriptionTileConnectionId(slot: Int) = 10 + slot
    }

    interface Callback {
        fun stateChanged(state: BaseService.State, profileName: String?, msg: String?)
        fun onServiceConnected(service: ISagerNetService)
        fun cbSpeedUpdate(stats: SpeedDisplayData) {}
        fun cbTrafficUpdate(stats: TrafficData) {}
        fun cbSelectorUpdate(id: Long) {}
        fun cbAutoBalancerResolved(id: Long) {}
        fun missingPlugin(profileName: String?, pluginName: String?) {}
        fun onServiceDisconnected() {}
        fun onBinderDied() {}
    }

    private var connectionActive = false
    private var callbackRegistered = false
    private var callback: Callback? = null
    private var binder: IBinder? = null
    var service: ISagerNetService? = null

    private val serviceCallback = object : ISagerNetServiceCallback.Stub() {
        override fun stateChanged(state: Int, profileName: String?, msg: String?) {
            // The ordinal maps back through the shared enum, so both sides need the same State
            // order.
            val s = BaseService.State.values()[state]
            // Binder calls arrive on a binder thread and the Callback runs on main; once
            // disconnect has cleared the callback, the event is dropped.
            runOnMainDispatcher { callback?.stateChanged(s, profileName, msg) }
        }

        override fun cbSpeedUpdate(stats: SpeedDisplayData) {
            runOnMainDispatcher { callback?.cbSpeedUpdate(stats) }
        }

        override fun cbTrafficUpdate(stats: TrafficData) {
            runOnMainDispatcher { callback?.cbTrafficUpdate(stats) }
        }

        override fun cbAutoBalancerResolved(id: Long) {
            runOnMainDispatcher { callback?.cbAutoBalancerResolved(id) }
        }

        override fun cbSelectorUpdate(id: Long) {
            runOnMainDispatcher { callback?.cbSelectorUpdate(id) }
        }

        override fun missingPlugin(profileName: String?, pluginName: String?) {
            runOnMainDispatcher { callback?.missingPlugin(profileName, pluginName) }
        }
    }

    /**
     * Registers again under the new id. The service replaces its earlier entry, so its
     * foreground-only filter follows the switch.
     */
    fun updateConnectionId(id: Int) {
        connectionId = id
        try {
            service?.registerCallback(serviceCallback, id)
        } catch (e: RemoteException) {
            Logs.w(e)
        }
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder) {
        this.binder = binder
        val service = ISagerNetService.Stub.asInterface(binder)!!
        this.service = service
        try {
            if (listenForDeath) binder.linkToDeath(this, 0)
            // disconnect, onServiceDisconnected and binderDied clear callbackRegistered, so a
            // fresh binding can register again.
            check(!callbackRegistered)
            service.registerCallback(serviceCallback, connectionId)
            callbackRegistered = true
        } catch (e: RemoteException) {
            Logs.w(e)
        }
        // Runs even when registration failed, so the client still gets the service handle.
        callback!!.onServiceConnected(service)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        unregisterCallback()
        callback?.onServiceDisconnected()
        service = null
        binder = null
    }

    /**
     * Runs on a binder thread; only the Callback call moves to main.
     */
    override fun binderDied() {
        service = null
        callbackRegistered = false
        runOnMainDispatcher { callback?.onBinderDied() }
    }

    private fun unregisterCallback() {
        val service = service
        // Only an existing registration is undone; a RemoteException from a service that is gone
        // is ignored.
        if (service != null && callbackRegistered) try {
            service.unregisterCallback(serviceCallback)
        } catch (_: RemoteException) {
        }
        callbackRegistered = false
    }

    fun connect(context: Context, callback: Callback) {
        // One binding at a time: a repeat connect keeps the first callback.
        if (connectionActive) return
        connectionActive = true
        this.callback = callback
        // The class is the one for the mode at connect time, so a mode switch needs a disconnect
        // and a new connect.
        val intent = Intent(context, SagerNet.serviceClass).setAction(BaseService.Action.SERVICE)
        context.bindService(intent, this, Context.BIND_AUTO_CREATE)
    }

    fun disconnect(context: Context) {
        unregisterCallback()
        // unbindService throws IllegalArgumentException when the binding is already gone; that
        // exception is ignored.
        if (connectionActive) try {
            context.unbindService(this)
        } catch (_: IllegalArgumentException) {
        }
        connectionActive = false
        // A death link exists only when listenForDeath is set and a binder has arrived.
        if (listenForDeath) binder?.unlinkToDeath(this, 0)
        binder = null
        service = null
        callback = null
    }
}
