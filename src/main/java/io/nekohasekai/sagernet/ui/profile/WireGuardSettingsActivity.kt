/*
 * Edits a WireGuard profile. Every key goes into one PreferenceBindingManager as Text, except
 * serverPort and mtu, which are TextToInt; no Bool key is registered. The same manager serves init
 * through writeToCacheAll and serialize through fromCacheAll.
 */
package io.nekohasekai.sagernet.ui.profile

import android.os.Bundle
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.fmt.wireguard.WireGuardBean
import io.nekohasekai.sagernet.ktx.applyDefaultValues
import moe.matsuri.nb4a.proxy.PreferenceBinding
import moe.matsuri.nb4a.proxy.PreferenceBinding.Type
import moe.matsuri.nb4a.proxy.PreferenceBindingManager

class WireGuardSettingsActivity : ProfileSettingsActivity<WireGuardBean>() {

    private val pbm = PreferenceBindingManager().apply {
        listOf(
            "name", "serverAddress", "localAddress", "privateKey", "peerPublicKey", "peerPreSharedKey",
            "reserved"
        ).forEach { add(PreferenceBinding(Type.Text, it)) }
        listOf("serverPort", "mtu").forEach { add(PreferenceBinding(Type.TextToInt, it)) }
    }

    /**
     * New profiles start from WireGuardBean defaults; unlike the VMess screen, nothing is read
     * from the intent.
     */
    override fun createEntity() = WireGuardBean().applyDefaultValues()

    override fun init(bean: WireGuardBean) = pbm.writeToCacheAll(bean)

    override fun serialize(bean: WireGuardBean) = pbm.fromCacheAll(bean)

    override fun PreferenceFragmentCompat.createPreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.wireguard_preferences)
        findPreference<EditTextPreference>("privateKey")!!.summaryProvider = PasswordSummaryProvider
        // Both secret key fields get PasswordSummaryProvider. privateKey and peerPreSharedKey must
        // exist in wireguard_preferences, or the !! throws.
        findPreference<EditTextPreference>("peerPreSharedKey")!!.summaryProvider = PasswordSummaryProvider
    }
}
