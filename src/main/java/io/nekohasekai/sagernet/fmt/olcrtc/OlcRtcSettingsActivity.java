/*
 * Edit screen for an olcRTC profile. Each edited property is a PreferenceBinding registered with
 * one manager under the bean's field name. init copies the bean into the preference cache, and
 * serialize copies the cache back, then sets serverAddress from the room id. createPreferences
 * loads the layout and masks the summaries of the key and the provider token. videoQrSize,
 * videoQrRecovery, the two tile fields, engine, serviceUrl and engineToken have no binding on this
 * screen.
 */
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

public final class OlcRtcSettingsActivity extends ProfileSettingsActivity<OlcRtcBean> {
    /**
     * Holds every binding in the order added; init and serialize reach all the bound fields
     * through it.
     */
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

    /**
     * The bindings are built in the constructor, so they exist before init or serialize runs.
     */
    public OlcRtcSettingsActivity() {
        super();
        this.pbm = new PreferenceBindingManager();
        // "name" is a base profile field and is not declared in OlcRtcBean.
        this.name = this.pbm.add(new PreferenceBinding(PreferenceBinding.Type.Text, "name"));
        this.provider = this.pbm.add(new PreferenceBinding(PreferenceBinding.Type.Text, "provider"));
        this.transport = this.pbm.add(new PreferenceBinding(PreferenceBinding.Type.Text, "transport"));
        this.roomId = this.pbm.add(new PreferenceBinding(PreferenceBinding.Type.Text, "roomId"));
        this.encryptionKey = this.pbm.add(new PreferenceBinding(PreferenceBinding.Type.Text, "encryptionKey"));
        this.mimo = this.pbm.add(new PreferenceBinding(PreferenceBinding.Type.Text, "mimo"));
        this.clientId = this.pbm.add(new PreferenceBinding(PreferenceBinding.Type.Text, "clientId"));
        this.dnsServer = this.pbm.add(new PreferenceBinding(PreferenceBinding.Type.Text, "dnsServer"));
        this.channelId = this.pbm.add(new PreferenceBinding(PreferenceBinding.Type.Text, "channelId"));
        this.providerToken = this.pbm.add(new PreferenceBinding(PreferenceBinding.Type.Text, "providerToken"));
        // TextToInt is used exactly for the Integer fields of the bean, and Text for the String
        // fields.
        this.vp8Fps = this.pbm.add(new PreferenceBinding(PreferenceBinding.Type.TextToInt, "vp8Fps"));
        this.vp8Batch = this.pbm.add(new PreferenceBinding(PreferenceBinding.Type.TextToInt, "vp8Batch"));
        this.seiFps = this.pbm.add(new PreferenceBinding(PreferenceBinding.Type.TextToInt, "seiFps"));
        this.seiBatch = this.pbm.add(new PreferenceBinding(PreferenceBinding.Type.TextToInt, "seiBatch"));
        this.seiFrag = this.pbm.add(new PreferenceBinding(PreferenceBinding.Type.TextToInt, "seiFrag"));
        this.seiAckMs = this.pbm.add(new PreferenceBinding(PreferenceBinding.Type.TextToInt, "seiAckMs"));
        this.videoW = this.pbm.add(new PreferenceBinding(PreferenceBinding.Type.TextToInt, "videoW"));
        this.videoH = this.pbm.add(new PreferenceBinding(PreferenceBinding.Type.TextToInt, "videoH"));
        this.videoFps = this.pbm.add(new PreferenceBinding(PreferenceBinding.Type.TextToInt, "videoFps"));
        this.videoCodec = this.pbm.add(new PreferenceBinding(PreferenceBinding.Type.Text, "videoCodec"));
    }

    @Override
    public void createPreferences(PreferenceFragmentCompat fragment, Bundle s, String rootKey) {
        // The layout must define EditTextPreferences with the keys encryptionKey and
        // providerToken; otherwise the cast or the null result fails below.
        fragment.addPreferencesFromResource(R.xml.olcrtc_preferences);
        ((EditTextPreference) fragment.findPreference("encryptionKey")).setSummaryProvider(ProfileSettingsActivity.PasswordSummaryProvider.INSTANCE);
        ((EditTextPreference) fragment.findPreference("providerToken")).setSummaryProvider(ProfileSettingsActivity.PasswordSummaryProvider.INSTANCE);
    }

    @Override
    public OlcRtcBean createEntity() {
        // Starts a new profile with its defaults already applied.
        return FormatsKt.applyDefaultValues(new OlcRtcBean());
    }

    @Override
    public void init(OlcRtcBean bean) {
        // Copies each bound field of the bean into the preference cache.
        pbm.writeToCacheAll(bean);
    }

    @Override
    public void serialize(OlcRtcBean bean) {
        pbm.fromCacheAll(bean);
        if (bean.roomId != null && !StringsKt.isBlank(bean.roomId)) {
            bean.serverAddress = bean.roomId;
        }
    }
}
