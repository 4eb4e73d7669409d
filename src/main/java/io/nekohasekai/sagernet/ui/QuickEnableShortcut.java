/*
 * Serves the enable shortcut. onCreate binds to the background service through SagerConnection and
 * reports the shortcut as used. onServiceConnected reads the service state, asks SagerNet to start
 * the service only when it is Stopped, and then finishes the activity. onDestroy releases the
 * binding. The other callback methods forward to the interface's default implementations.
 */
package io.nekohasekai.sagernet.ui;

import android.app.Activity;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import io.nekohasekai.sagernet.SagerNet;
import io.nekohasekai.sagernet.aidl.ISagerNetService;
import io.nekohasekai.sagernet.aidl.SpeedDisplayData;
import io.nekohasekai.sagernet.aidl.TrafficData;
import io.nekohasekai.sagernet.bg.BaseService;
import io.nekohasekai.sagernet.bg.SagerConnection;

import androidx.core.content.ContextCompat;

public final class QuickEnableShortcut extends Activity implements SagerConnection.Callback {

    private final SagerConnection connection = new SagerConnection(0, false);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing this as the callback routes the bind result to onServiceConnected below.
        connection.connect(this, this);
        // Usage reporting needs ShortcutManager, which is available only from API 25.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = (ShortcutManager) ContextCompat.getSystemService(this, ShortcutManager.class);
            shortcutManager.reportShortcutUsed(ShortcutMigration.SHORTCUT_ENABLE);
        }
    }

    @Override
    public void onDestroy() {
        // Disconnecting before super.onDestroy ends the binding opened in onCreate.
        connection.disconnect(this);
        super.onDestroy();
    }

    @Override
    public void stateChanged(BaseService.State state, String profileName, String msg) {
    }

    @Override
    public void onServiceConnected(ISagerNetService service) {
        try {
            // The integer from getState is used as an index into State.values().
            BaseService.State state = BaseService.State.values()[service.getState()];
            // Any state other than Stopped is left alone, so a service that is already running or
            // mid-transition is not started a second time.
            if (state == BaseService.State.Stopped) {
                SagerNet.Companion.startService();
            }
        } catch (RemoteException e) {
            // The service went away before answering; there is nothing to start or stop.
        }
        // Closes the activity whether or not the remote call succeeded.
        finish();
    }

    @Override
    public void cbSpeedUpdate(SpeedDisplayData speedDisplayData) {
        SagerConnection.Callback.DefaultImpls.cbSpeedUpdate(this, speedDisplayData);
    }

    @Override
    public void cbTrafficUpdate(TrafficData trafficData) {
        SagerConnection.Callback.DefaultImpls.cbTrafficUpdate(this, trafficData);
    }

    @Override
    public void onBinderDied() {
        SagerConnection.Callback.DefaultImpls.onBinderDied(this);
    }

    @Override
    public void onServiceDisconnected() {
        SagerConnection.Callback.DefaultImpls.onServiceDisconnected(this);
    }

    @Override
    public void missingPlugin(String pn, String pl) {
        SagerConnection.Callback.DefaultImpls.missingPlugin(this, pn, pl);
    }

    @Override
    public void cbSelectorUpdate(long id) {
        SagerConnection.Callback.DefaultImpls.cbSelectorUpdate(this, id);
    }

    @Override
    public void cbAutoBalancerResolved(long id) {
        SagerConnection.Callback.DefaultImpls.cbAutoBalancerResolved(this, id);
    }
}
