package io.nekohasekai.sagernet.fmt.tuic;

import android.os.Parcelable;

import com.esotericsoftware.kryo.io.ByteBufferInput;
import com.esotericsoftware.kryo.io.ByteBufferOutput;

import io.nekohasekai.sagernet.fmt.AbstractBean;
import io.nekohasekai.sagernet.fmt.KryoConverters;
import io.nekohasekai.sagernet.fmt.Serializable;

public class TuicBean extends AbstractBean {

    public String uuid;
    public String token;
    public String congestionController;
    public String udpRelayMode;
    public String alpn;
    public String sni;
    public Boolean allowInsecure;
    public Boolean disableSNI;

    public static final Parcelable.Creator<TuicBean> CREATOR = new Serializable.CREATOR<TuicBean>() {
        @Override
        public TuicBean newInstance() {
            return new TuicBean();
        }

        @Override
        public TuicBean[] newArray(int size) {
            return new TuicBean[size];
        }
    };

    @Override
    public void initializeDefaultValues() {
        super.initializeDefaultValues();
        if (uuid == null) uuid = "";
        if (token == null) token = "";
        if (congestionController == null) congestionController = "cubic";
        if (udpRelayMode == null) udpRelayMode = "native";
        if (alpn == null) alpn = "";
        if (sni == null) sni = "";
        if (allowInsecure == null) allowInsecure = false;
        if (disableSNI == null) disableSNI = false;
    }

    @Override
    public void serialize(ByteBufferOutput output) {
        output.writeInt(0);
        super.serialize(output);
        output.writeString(uuid);
        output.writeString(token);
        output.writeString(congestionController);
        output.writeString(udpRelayMode);
        output.writeString(alpn);
        output.writeString(sni);
        output.writeBoolean(allowInsecure);
        output.writeBoolean(disableSNI);
    }

    @Override
    public void deserialize(ByteBufferInput input) {
        input.readInt();
        super.deserialize(input);
        uuid = input.readString();
        token = input.readString();
        congestionController = input.readString();
        udpRelayMode = input.readString();
        alpn = input.readString();
        sni = input.readString();
        allowInsecure = input.readBoolean();
        disableSNI = input.readBoolean();
    }

    @Override
    public TuicBean clone() {
        return KryoConverters.deserialize(new TuicBean(), KryoConverters.serialize(this));
    }
}
