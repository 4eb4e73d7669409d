/*
 * Gives olcRTC a per-install device id, kept in the configuration store under olcrtcDeviceId. The
 * first call builds "install-" plus 32 lowercase hex digits from 16 random bytes and saves it, and
 * later calls return the saved value.
 */
package io.nekohasekai.sagernet.fmt.olcrtc;

import io.nekohasekai.sagernet.database.DataStore;
import io.nekohasekai.sagernet.database.preference.RoomPreferenceDataStore;

import java.io.IOException;

import kotlin.random.Random;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

public final class OlcRtcDeviceId {

    public static final OlcRtcDeviceId INSTANCE = new OlcRtcDeviceId();

    private OlcRtcDeviceId() {
    }

    private static String generateInstallId() throws IOException {
        byte[] bytes = Random.Default.nextBytes(16);
        StringBuilder buffer = new StringBuilder();
        for (byte element : bytes) {
            buffer.append(byteToHex(element));
        }
        return "install-" + buffer;
    }

    private static final CharSequence byteToHex(byte b) {
        CharsKt.checkRadix(16);
        // Masking with 255 maps the signed byte into 0..255. For example, -1 gives "ff", and 10
        // gives "a", which is padded to "0a".
        String hexStr = Integer.toString(b & 255, 16);
        return hexStr.length() >= 2 ? hexStr.subSequence(0, hexStr.length()) : StringsKt.padStart(hexStr, 2, '0').toString();
    }

    public static String hwid() throws IOException {
        RoomPreferenceDataStore store = DataStore.INSTANCE.getConfigurationStore();
        String stored = store.getString("olcrtcDeviceId");
        // A null or blank stored value counts as missing and is replaced.
        if (!(stored == null || StringsKt.isBlank(stored))) {
            return stored;
        }
        String generateInstallId = generateInstallId();
        store.putString("olcrtcDeviceId", generateInstallId);
        return generateInstallId;
    }
}
