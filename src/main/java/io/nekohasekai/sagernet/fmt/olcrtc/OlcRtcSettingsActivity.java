package io.nekohasekai.sagernet.fmt.olcrtc;

import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.ktx.FormatsKt;
import io.nekohasekai.sagernet.ui.profile.ProfileSettingsActivity;

import kotlin.text.StringsKt;

import moe.matsuri.nb4a.proxy.PreferenceBinding;
import moe.matsuri.nb4a.proxy.PreferenceBindingManager;

/**
 * Edits an OlcRtcBean through preference bindings. videoQrSize, videoQrRecovery, the tile settings
 * and the engine fields have no binding here.
 */
public final class OlcRtcSettingsActivity extends ProfileSettingsActivity<OlcRtcBean> {
    private final PreferenceBindingManager pbm;
    private final PreferenceBinding name;
    private final PreferenceBinding provider;
    private final PreferenceBinding transport;
    private final PreferenceBinding roomId;
    private final PreferenceBinding encryptionKey;
    private final PreferenceBinding mimo;
    private final PreferenceBinding clientId;
    private final PreferenceBinding dnsServer;
    private final PreferenceBinding channelId;
    private final PreferenceBinding providerToken;
    private final PreferenceBinding vp8Fps;
    private final PreferenceBinding vp8Batch;
    private final PreferenceBinding seiFps;
    private final PreferenceBinding seiBatch;
    private final PreferenceBinding seiFrag;
    private final PreferenceBinding seiAckMs;
    private final PreferenceBinding videoW;
    private final PreferenceBinding videoH;
    private final PreferenceBinding videoFps;
    private final PreferenceBinding videoCodec;

    public OlcRtcSettingsActivity() {
        super(0, 1, null);
        this.pbm = new PreferenceBindingManager();
        this.name = this.pbm.add(new PreferenceBinding(0, "name", null, null, 12, null));
        this.provider = this.pbm.add(new PreferenceBinding(0, "provider", null, null, 12, null));
        this.transport = this.pbm.add(new PreferenceBinding(0, "transport", null, null, 12, null));
        this.roomId = this.pbm.add(new PreferenceBinding(0, "roomId", null, null, 12, null));
        this.encryptionKey = this.pbm.add(new PreferenceBinding(0, "encryptionKey", null, null, 12, null));
        this.mimo = this.pbm.add(new PreferenceBinding(0, "mimo", null, null, 12, null));
        this.clientId = this.pbm.add(new PreferenceBinding(0, "clientId", null, null, 12, null));
        this.dnsServer = this.pbm.add(new PreferenceBinding(0, "dnsServer", null, null, 12, null));
        this.channelId = this.pbm.add(new PreferenceBinding(0, "channelId", null, null, 12, null));
        this.providerToken = this.pbm.add(new PreferenceBinding(0, "providerToken", null, null, 12, null));
        // A first argument of 1 is used exactly for the Integer fields of the bean, and 0 for the
        // String fields.
        this.vp8Fps = this.pbm.add(new PreferenceBinding(1, "vp8Fps", null, null, 12, null));
        this.vp8Batch = this.pbm.add(new PreferenceBinding(1, "vp8Batch", null, null, 12, null));
        this.seiFps = this.pbm.add(new PreferenceBinding(1, "seiFps", null, null, 12, null));
        this.seiBatch = this.pbm.add(new PreferenceBinding(1, "seiBatch", null, null, 12, null));
        this.seiFrag = this.pbm.add(new PreferenceBinding(1, "seiFrag", null, null, 12, null));
        this.seiAckMs = this.pbm.add(new PreferenceBinding(1, "seiAckMs", null, null, 12, null));
        this.videoW = this.pbm.add(new PreferenceBinding(1, "videoW", null, null, 12, null));
        this.videoH = this.pbm.add(new PreferenceBinding(1, "videoH", null, null, 12, null));
        this.videoFps = this.pbm.add(new PreferenceBinding(1, "videoFps", null, null, 12, null));
        this.videoCodec = this.pbm.add(new PreferenceBinding(0, "videoCodec", null, null, 12, null));
    }

    @Override
    public void createPreferences(PreferenceFragmentCompat fragment, Bundle s, String rootKey) {
        // The keys below must exist in this XML as EditTextPreference. Otherwise findPreference
        // returns null or the cast fails.
        fragment.addPreferencesFromResource(R.xml.olcrtc_preferences);
        ((EditTextPreference) fragment.findPreference("encryptionKey")).setSummaryProvider(ProfileSettingsActivity.PasswordSummaryProvider.INSTANCE);
        ((EditTextPreference) fragment.findPreference("providerToken")).setSummaryProvider(ProfileSettingsActivity.PasswordSummaryProvider.INSTANCE);
    }

    @Override
    public OlcRtcBean createEntity() {
        // Defaults are applied so the Integer fields are non-null before the bean can be
        // serialized.
        return FormatsKt.applyDefaultValues(new OlcRtcBean());
    }

    @Override
    public void init(OlcRtcBean bean) {
        pbm.writeToCacheAll(bean);
    }

    @Override
    public void serialize(OlcRtcBean bean) {
        pbm.fromCacheAll(bean);
        // A non-blank room id always overwrites serverAddress, as in initializeDefaultValues. A
        // blank room id leaves the address unchanged.
        if (bean.roomId != null && !StringsKt.isBlank(bean.roomId)) {
            bean.serverAddress = bean.roomId;
        }
    }
}
