/*
 * Holds typed references to the bottom_sheet_settings_connection layout: a LinearLayout root and
 * seven LinearLayout cards. inflate builds the view tree from the layout and passes its root to
 * bind. bind finds each card by ID in field order and throws on the first missing one. Only when
 * all seven are found does it call the private constructor, so a binding never holds a null card.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sagernet.R;

public final class BottomSheetSettingsConnectionBinding implements ViewBinding {
    /**
     * Every card field has the same type, so the compiler cannot catch a mix-up between them; each
     * must be matched to its ID by name in bind and by position in the constructor.
     */
    public final LinearLayout connectionCardAutomation;
    public final LinearLayout connectionCardConnection;
    public final LinearLayout connectionCardDpiFragmentation;
    public final LinearLayout connectionCardLan;
    public final LinearLayout connectionCardModem;
    public final LinearLayout connectionCardMux;
    public final LinearLayout connectionCardNetworkVpn;
    /**
     * Returned by getRoot(); bind casts the inflated root into it.
     */
    private final LinearLayout rootView;

    /**
     * Private and reached only from bind. The parameter order must line up with bind's arguments,
     * since seven same-typed parameters would accept any order without a compile error.
     */
    private BottomSheetSettingsConnectionBinding(
            LinearLayout rootView,
            LinearLayout connectionCardAutomation,
            LinearLayout connectionCardConnection,
            LinearLayout connectionCardDpiFragmentation,
            LinearLayout connectionCardLan,
            LinearLayout connectionCardModem,
            LinearLayout connectionCardMux,
            LinearLayout connectionCardNetworkVpn) {
        this.rootView = rootView;
        this.connectionCardAutomation = connectionCardAutomation;
        this.connectionCardConnection = connectionCardConnection;
        this.connectionCardDpiFragmentation = connectionCardDpiFragmentation;
        this.connectionCardLan = connectionCardLan;
        this.connectionCardModem = connectionCardModem;
        this.connectionCardMux = connectionCardMux;
        this.connectionCardNetworkVpn = connectionCardNetworkVpn;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Passes no parent, so the root's layout_ attributes are ignored and the view is returned
     * unattached for the caller to place.
     */
    public static BottomSheetSettingsConnectionBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static BottomSheetSettingsConnectionBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is always false, so the returned view is this layout's root rather than
        // parent. A non-null parent still lets the XML layout_ attributes become LayoutParams.
        View root = inflater.inflate(R.layout.bottom_sheet_settings_connection, parent, false);
        // Attaching is done here instead, and only on request; true with a null parent throws at
        // addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The seven lookups run in alphabetical field order. If the layout lacks both the lan and mux
     * cards, only the lan card is reported, because binding stops at the first missing ID.
     */
    public static BottomSheetSettingsConnectionBinding bind(View rootView) {
        LinearLayout automation = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.connection_card_automation);
        if (automation == null) {
            int missingId = R.id.connection_card_automation;
            String missingIdName = rootView.getResources().getResourceName(missingId);
            // The message carries the resource name, for example one ending in
            // :id/connection_card_automation.
            throw new NullPointerException("Missing required view with ID: ".concat(missingIdName));
        }
        LinearLayout connection = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.connection_card_connection);
        if (connection == null) {
            int missingId = R.id.connection_card_connection;
            String missingIdName = rootView.getResources().getResourceName(missingId);
            throw new NullPointerException("Missing required view with ID: ".concat(missingIdName));
        }
        // Throws ClassCastException rather than NullPointerException if this ID exists on a view
        // that is not a LinearLayout.
        LinearLayout dpi = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.connection_card_dpi_fragmentation);
        if (dpi == null) {
            int missingId = R.id.connection_card_dpi_fragmentation;
            String missingIdName = rootView.getResources().getResourceName(missingId);
            throw new NullPointerException("Missing required view with ID: ".concat(missingIdName));
        }
        LinearLayout lan = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.connection_card_lan);
        if (lan == null) {
            int missingId = R.id.connection_card_lan;
            String missingIdName = rootView.getResources().getResourceName(missingId);
            throw new NullPointerException("Missing required view with ID: ".concat(missingIdName));
        }
        LinearLayout modem = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.connection_card_modem);
        if (modem == null) {
            int missingId = R.id.connection_card_modem;
            String missingIdName = rootView.getResources().getResourceName(missingId);
            throw new NullPointerException("Missing required view with ID: ".concat(missingIdName));
        }
        LinearLayout mux = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.connection_card_mux);
        if (mux == null) {
            int missingId = R.id.connection_card_mux;
            String missingIdName = rootView.getResources().getResourceName(missingId);
            throw new NullPointerException("Missing required view with ID: ".concat(missingIdName));
        }
        LinearLayout networkVpn = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.connection_card_network_vpn);
        if (networkVpn == null) {
            int missingId = R.id.connection_card_network_vpn;
            String missingIdName = rootView.getResources().getResourceName(missingId);
            throw new NullPointerException("Missing required view with ID: ".concat(missingIdName));
        }
        // The arguments must follow the constructor's parameter order; swapping, say, lan and
        // modem would compile and silently bind each field to the other card.
        return new BottomSheetSettingsConnectionBinding(
                (LinearLayout) rootView,
                automation,
                connection,
                dpi,
                lan,
                modem,
                mux,
                networkVpn
        );
    }
}
