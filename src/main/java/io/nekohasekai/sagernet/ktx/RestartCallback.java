/*
 * Connection callback that runs one given action on each service connection and does nothing else
 * of its own. State changes are ignored outright. Every other event is passed to the interface's
 * default implementations in DefaultImpls, so this class adds no behaviour there.
 */
package io.nekohasekai.sagernet.ktx;

import io.nekohasekai.sagernet.aidl.ISagerNetService;
import io.nekohasekai.sagernet.aidl.SpeedDisplayData;
import io.nekohasekai.sagernet.aidl.TrafficData;
import io.nekohasekai.sagernet.bg.BaseService;
import io.nekohasekai.sagernet.bg.SagerConnection;

import kotlin.jvm.functions.Function0;

final class RestartCallback implements SagerConnection.Callback {
    private final Function0 callback;

    public RestartCallback(Function0 callback) {
        this.callback = callback;
    }

    public final Function0 getCallback() {
        return callback;
    }

    @Override
    public void onServiceConnected(ISagerNetService iSagerNetService) {
        // Runs on each onServiceConnected call; the action's return value is discarded.
        callback.invoke();
    }

    @Override
    public void stateChanged(BaseService.State state, String profileName, String binderName) { }

    @Override
    public void cbSpeedUpdate(SpeedDisplayData data) {
        // This and the following overrides keep the interface's default handling for speed,
        // traffic, selector, balancer, plugin, disconnect and binder-death events.
        SagerConnection.Callback.DefaultImpls.cbSpeedUpdate(this, data);
    }

    @Override
    public void cbTrafficUpdate(TrafficData data) {
        SagerConnection.Callback.DefaultImpls.cbTrafficUpdate(this, data);
    }

    @Override
    public void cbSelectorUpdate(long id) {
        SagerConnection.Callback.DefaultImpls.cbSelectorUpdate(this, id);
    }

    @Override
    public void cbAutoBalancerResolved(long id) {
        SagerConnection.Callback.DefaultImpls.cbAutoBalancerResolved(this, id);
    }

    @Override
    public void missingPlugin(String profileName, String pluginName) {
        SagerConnection.Callback.DefaultImpls.missingPlugin(this, profileName, pluginName);
    }

    @Override
    public void onServiceDisconnected() {
        SagerConnection.Callback.DefaultImpls.onServiceDisconnected(this);
    }

    @Override
    public void onBinderDied() {
        SagerConnection.Callback.DefaultImpls.onBinderDied(this);
    }
}
