/*
 * A single View.OnClickListener class that serves many click handlers. Each instance stores a
 * MainActivity and an integer that picks the static handler its onClick forwards to. onClick
 * switches on that integer and passes the stored activity and the clicked view to a handler in
 * MenuFragment, MainActivity or SettingsFragment. Both fields are final, so a given instance runs
 * the same handler on every click.
 */
package io.nekohasekai.sagernet.ui;

import android.view.View;

public final class MenuFragment$$ExternalSyntheticLambda0 implements View.OnClickListener {
    /**
     * Chooses the handler. 0 and 20 go to MenuFragment, 1 through 19 go to MainActivity, and 21
     * through 24 go to SettingsFragment. Every other value, negatives included, reaches the
     * default branch.
     */
    public final int $r8$classId;
    /**
     * Activity passed to whichever handler the id selects. The constructor does not check it for
     * null.
     */
    public final MainActivity f$0;

    /**
     * The activity comes first and the id second, the reverse of the other listener classes in
     * this package, which take the id first.
     */
    public MenuFragment$$ExternalSyntheticLambda0(MainActivity mainActivity, int i) {
        this.$r8$classId = i;
        this.f$0 = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        // Each case returns right after its call, so exactly one handler runs per click.
        switch (this.$r8$classId) {
            case 0:
                // Example: an instance built with id 0 opens the configuration editor and then
                // closes the drawer through MenuFragment.onConfigurationClick.
                MenuFragment.onConfigurationClick(this.f$0, view);
                return;
            case 1:
                MainActivity.$r8$lambda$cEt74_mzDU7N_ZNVAGfSUPlNfJE(this.f$0, view);
                return;
            case 2:
                MainActivity.$r8$lambda$npK5qMcqVC6Oc1uvSG_CiIZicEs(this.f$0, view);
                return;
            case 3:
                MainActivity.$r8$lambda$OAJ_XwE6gMwtW_XMN3_2TyNPt04(this.f$0, view);
                return;
            case 4:
                MainActivity.$r8$lambda$zYorNPt5iM06Akws4trrbEXJnYo(this.f$0, view);
                return;
            case 5:
                MainActivity.$r8$lambda$cWG95SStnaNXrX03Gxo8GOA7nHY(this.f$0, view);
                return;
            case 6:
                MainActivity.$r8$lambda$9XBv8lr0YnSDxeGIVw3OuZrDaQA(this.f$0, view);
                return;
            case 7:
                MainActivity.$r8$lambda$yW__hkT9HvE2ekbZTCskUwL9GyA(this.f$0, view);
                return;
            case 8:
                MainActivity.$r8$lambda$RiMeU0nzpB_onxiSNyMYqiNnSnE(this.f$0, view);
                return;
            case 9:
                MainActivity.$r8$lambda$JVaJsSsi341dSWB0XcbBz0KxOLA(this.f$0, view);
                return;
            case 10:
                MainActivity.$r8$lambda$evV_weIezmpML6Shy7dptIuVL3o(this.f$0, view);
                return;
            case 11:
                MainActivity.$r8$lambda$AWOUzOw2OwzRcpF5zub2EXUXXwc(this.f$0, view);
                return;
            case 12:
                MainActivity.$r8$lambda$sVAK91InffbQ69ty_NfdoVJHIKY(this.f$0, view);
                return;
            case 13:
                MainActivity.$r8$lambda$2eDRs0M3q6VLdMMdJGQa7PqJar8(this.f$0, view);
                return;
            case 14:
                MainActivity.$r8$lambda$qGL8fR_QWWsEPuA6E3ljxk5Dvaw(this.f$0, view);
                return;
            case 15:
                MainActivity.$r8$lambda$p75YpdZ9KXelfVazRKAusmg2pXw(this.f$0, view);
                return;
            case 16:
                MainActivity.$r8$lambda$I5VxQNei3itgw4FpUA_nmpqRa_g(this.f$0, view);
                return;
            case 17:
                MainActivity.$r8$lambda$Qyqfo1qGFT7qTE1Y3QbrzCjs28g(this.f$0, view);
                return;
            case 18:
                MainActivity.$r8$lambda$wCb0m9HvEGBXDcBy1YpYmawH0eU(this.f$0, view);
                return;
            case 19:
                MainActivity.$r8$lambda$_lcPPmZrZb6d3p1Mz5eK_trQvHU(this.f$0, view);
                return;
            case 20:
                // Id 20 shows the route screen and closes the drawer, the same as the route row
                // listener in MenuFragment.onCreateView.
                MenuFragment.onRouteClick(this.f$0, view);
                return;
            case 21:
                SettingsFragment.$r8$lambda$4ezmwhFflvGJ4gI6EOoQL9gFHME(this.f$0, view);
                return;
            case 22:
                SettingsFragment.$r8$lambda$CRCDo8_U3v8Lf9xsaftzRrZb7CE(this.f$0, view);
                return;
            case 23:
                SettingsFragment.$r8$lambda$2D_lfhfp7LSNgw4NTyNiMKdCkpk(this.f$0, view);
                return;
            case 24:
                SettingsFragment.$r8$lambda$GFwYpDHo1sS0cqC9OekJRl8Rs5M(this.f$0, view);
                return;
            // There is no error path here. Any id not matched above, such as 25 or -1, runs this
            // SettingsFragment handler.
            default:
                SettingsFragment.$r8$lambda$lWxaDB6epSl3K26Rh7e8MnU74xI(this.f$0, view);
                return;
        }
    }
}
