/*
 * Holds one olcRTC profile's settings as nullable fields, fills the missing ones with defaults,
 * and stores them as a Kryo byte stream. serialize and deserialize mirror each other: a leading
 * int, then the base fields, then every field here in the same order. A field added to one must be
 * added to the other at the same place. clone copies through a full serialize/deserialize round
 * trip, so a field left out of the stream is lost on clone. The profile shows no address and turns
 * off mapping, ICMP ping and TCP ping.
 */
package io.nekohasekai.sagernet.fmt.olcrtc;

import android.os.Parcelable;

import com.esotericsoftware.kryo.io.ByteBufferInput;
import com.esotericsoftware.kryo.io.ByteBufferOutput;

import io.nekohasekai.sagernet.fmt.AbstractBean;
import io.nekohasekai.sagernet.fmt.KryoConverters;
import io.nekohasekai.sagernet.fmt.Serializable;

import moe.matsuri.nb4a.utils.JavaUtil;

public class OlcRtcBean extends AbstractBean {

    public static final Parcelable.Creator<OlcRtcBean> CREATOR = new Serializable.CREATOR<OlcRtcBean>() {

        @Override
        public OlcRtcBean newInstance() {
            return new OlcRtcBean();
        }

        @Override
        public OlcRtcBean[] newArray(int size) {
            return new OlcRtcBean[size];
        }
    };
    public String provider;
    public String transport;
    public String roomId;
    public String encryptionKey;
    public String mimo;
    public String clientId;
    public String dnsServer;
    public String channelId;
    public String providerToken;
    public Integer vp8Fps;
    public Integer vp8Batch;
    public Integer seiFps;
    public Integer seiBatch;
    public Integer seiFrag;
    public Integer seiAckMs;
    public Integer videoW;
    public Integer videoH;
    public Integer videoFps;
    public String videoCodec;
    public Integer videoQrSize;
    public String videoQrRecovery;
    public Integer videoTileModule;
    public Integer videoTileRs;
    public String engine;
    public String serviceUrl;
    public String engineToken;

    /**
     * provider, transport, videoCodec and videoQrRecovery are reset when blank, but the other
     * strings only when null, so an empty value set on purpose survives. Numeric fields get fixed
     * defaults only when null; for example, videoQrSize and videoTileRs default to 0.
     */
    @Override
    public void initializeDefaultValues() {
        super.initializeDefaultValues();
        if (JavaUtil.isNullOrBlank(provider)) provider = "wbstream";
        if (JavaUtil.isNullOrBlank(transport)) transport = "vp8channel";
        if (null == roomId) roomId = "";
        if (null == encryptionKey) encryptionKey = "";
        if (null == mimo) mimo = "";
        if (null == clientId) clientId = "";
        if (null == dnsServer) dnsServer = "";
        if (null == channelId) channelId = "";
        if (null == providerToken) providerToken = "";
        if (null == vp8Fps) vp8Fps = 60;
        if (null == vp8Batch) vp8Batch = 64;
        if (null == seiFps) seiFps = 30;
        if (null == seiBatch) seiBatch = 64;
        if (null == seiFrag) seiFrag = 900;
        if (null == seiAckMs) seiAckMs = 2000;
        if (null == videoW) videoW = 1920;
        if (null == videoH) videoH = 1080;
        if (null == videoFps) videoFps = 30;
        if (JavaUtil.isNullOrBlank(videoCodec)) videoCodec = "qrcode";
        if (null == videoQrSize) videoQrSize = 0;
        if (JavaUtil.isNullOrBlank(videoQrRecovery)) videoQrRecovery = "low";
        if (null == videoTileModule) videoTileModule = 4;
        if (null == videoTileRs) videoTileRs = 0;
        if (null == engine) engine = "";
        if (null == serviceUrl) serviceUrl = "";
        if (null == engineToken) engineToken = "";
        if ((JavaUtil.isNullOrBlank(serverAddress) || "127.0.0.1".equals(serverAddress)) && JavaUtil.isNotBlank(roomId)) {
            serverAddress = roomId;
        }
        // A missing port or port 1080 becomes 443, so this method can't keep a port of 1080.
        if (null == serverPort || serverPort == 1080) serverPort = 443;
        if (JavaUtil.isNotBlank(roomId) && JavaUtil.isNullOrBlank(this.serverAddress)) {
            this.serverAddress = roomId;
        }
    }

    @Override
    public void serialize(ByteBufferOutput output) {
        // Format version, written as 0; deserialize reads it back without checking it.
        output.writeInt(0);
        super.serialize(output);
        output.writeString(provider);
        output.writeString(transport);
        output.writeString(roomId);
        output.writeString(encryptionKey);
        output.writeString(mimo);
        output.writeString(clientId);
        output.writeString(dnsServer);
        output.writeString(channelId);
        output.writeString(providerToken);
        // writeInt takes an int, so each Integer is unboxed here and must not be null; run
        // initializeDefaultValues first if the bean may be only partly filled.
        output.writeInt(vp8Fps);
        output.writeInt(vp8Batch);
        output.writeInt(seiFps);
        output.writeInt(seiBatch);
        output.writeInt(seiFrag);
        output.writeInt(seiAckMs);
        output.writeInt(videoW);
        output.writeInt(videoH);
        output.writeInt(videoFps);
        output.writeString(videoCodec);
        output.writeInt(videoQrSize);
        output.writeString(videoQrRecovery);
        output.writeInt(videoTileModule);
        output.writeInt(videoTileRs);
        output.writeString(engine);
        output.writeString(serviceUrl);
        output.writeString(engineToken);
    }

    @Override
    public void deserialize(ByteBufferInput input) {
        // Discards the version int so that the stream lines up with the base fields.
        input.readInt();
        super.deserialize(input);
        provider = input.readString();
        transport = input.readString();
        roomId = input.readString();
        encryptionKey = input.readString();
        mimo = input.readString();
        clientId = input.readString();
        dnsServer = input.readString();
        channelId = input.readString();
        providerToken = input.readString();
        vp8Fps = input.readInt();
        vp8Batch = input.readInt();
        seiFps = input.readInt();
        seiBatch = input.readInt();
        seiFrag = input.readInt();
        seiAckMs = input.readInt();
        videoW = input.readInt();
        videoH = input.readInt();
        videoFps = input.readInt();
        videoCodec = input.readString();
        videoQrSize = input.readInt();
        videoQrRecovery = input.readString();
        videoTileModule = input.readInt();
        videoTileRs = input.readInt();
        engine = input.readString();
        serviceUrl = input.readString();
        engineToken = input.readString();
    }

    /**
     * Shows no address; the room id ends up in serverAddress through initializeDefaultValues and
     * the settings screen.
     */
    @Override
    public String displayAddress() {
        return "";
    }

    /**
     * Returns false so that callers skip address mapping for this profile, as the two ping checks
     * below do.
     */
    @Override
    public boolean canMapping() {
        return false;
    }

    @Override
    public boolean canICMPing() {
        return false;
    }

    @Override
    public boolean canTCPing() {
        return false;
    }

    @Override
    public OlcRtcBean clone() {
        return KryoConverters.deserialize(new OlcRtcBean(), KryoConverters.serialize(this));
    }
}
