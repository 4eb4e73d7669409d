package io.nekohasekai.sagernet.fmt.v2ray;

import com.esotericsoftware.kryo.io.ByteBufferInput;
import com.esotericsoftware.kryo.io.ByteBufferOutput;

import io.nekohasekai.sagernet.fmt.AbstractBean;

public abstract class StandardV2RayBean extends AbstractBean {

    public String uuid;
    public String encryption;
    public String type;
    public String host;
    public String path;
    public String security;
    public String sni;
    public String alpn;
    public String utlsFingerprint;
    public Boolean allowInsecure;
    public String realityPubKey;
    public String realityShortId;
    public Integer wsMaxEarlyData;
    public String earlyDataHeaderName;
    public String xhttpMode;
    public Boolean enableMux;
    public Integer muxConcurrency;

    @Override
    public void initializeDefaultValues() {
        super.initializeDefaultValues();
        if (uuid == null) uuid = "";
        if (encryption == null) encryption = "";
        if (type == null) type = "tcp";
        if (host == null) host = "";
        if (path == null) path = "";
        if (security == null) security = "none";
        if (sni == null) sni = "";
        if (alpn == null) alpn = "";
        if (utlsFingerprint == null) utlsFingerprint = "";
        if (allowInsecure == null) allowInsecure = false;
        if (realityPubKey == null) realityPubKey = "";
        if (realityShortId == null) realityShortId = "";
        if (wsMaxEarlyData == null) wsMaxEarlyData = 0;
        if (earlyDataHeaderName == null) earlyDataHeaderName = "";
        if (xhttpMode == null) xhttpMode = "";
        if (enableMux == null) enableMux = false;
        if (muxConcurrency == null) muxConcurrency = 8;
    }

    @Override
    public void serialize(ByteBufferOutput output) {
        super.serialize(output);
        output.writeString(uuid);
        output.writeString(encryption);
        output.writeString(type);
        output.writeString(host);
        output.writeString(path);
        output.writeString(security);
        output.writeString(sni);
        output.writeString(alpn);
        output.writeString(utlsFingerprint);
        output.writeBoolean(allowInsecure);
        output.writeString(realityPubKey);
        output.writeString(realityShortId);
        output.writeInt(wsMaxEarlyData);
        output.writeString(earlyDataHeaderName);
        output.writeString(xhttpMode);
        output.writeBoolean(enableMux);
        output.writeInt(muxConcurrency);
    }

    @Override
    public void deserialize(ByteBufferInput input) {
        super.deserialize(input);
        uuid = input.readString();
        encryption = input.readString();
        type = input.readString();
        host = input.readString();
        path = input.readString();
        security = input.readString();
        sni = input.readString();
        alpn = input.readString();
        utlsFingerprint = input.readString();
        allowInsecure = input.readBoolean();
        realityPubKey = input.readString();
        realityShortId = input.readString();
        wsMaxEarlyData = input.readInt();
        earlyDataHeaderName = input.readString();
        xhttpMode = input.readString();
        enableMux = input.readBoolean();
        muxConcurrency = input.readInt();
    }
}
