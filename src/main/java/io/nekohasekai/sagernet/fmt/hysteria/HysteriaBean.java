package io.nekohasekai.sagernet.fmt.hysteria;

import android.os.Parcelable;

import com.esotericsoftware.kryo.io.ByteBufferInput;
import com.esotericsoftware.kryo.io.ByteBufferOutput;

import io.nekohasekai.sagernet.fmt.AbstractBean;
import io.nekohasekai.sagernet.fmt.KryoConverters;
import io.nekohasekai.sagernet.fmt.Serializable;

public class HysteriaBean extends AbstractBean {

    public Integer protocolVersion;
    public String authPayload;
    public String obfuscation;
    public String sni;
    public String alpn;
    public Boolean allowInsecure;
    public Integer uploadMbps;
    public Integer downloadMbps;

    public static final Parcelable.Creator<HysteriaBean> CREATOR = new Serializable.CREATOR<HysteriaBean>() {
        @Override
        public HysteriaBean newInstance() {
            return new HysteriaBean();
        }

        @Override
        public HysteriaBean[] newArray(int size) {
            return new HysteriaBean[size];
        }
    };

    @Override
    public void initializeDefaultValues() {
        super.initializeDefaultValues();
        if (protocolVersion == null) protocolVersion = 2;
        if (authPayload == null) authPayload = "";
        if (obfuscation == null) obfuscation = "";
        if (sni == null) sni = "";
        if (alpn == null) alpn = "";
        if (allowInsecure == null) allowInsecure = false;
        if (uploadMbps == null) uploadMbps = 0;
        if (downloadMbps == null) downloadMbps = 0;
    }

    @Override
    public void serialize(ByteBufferOutput output) {
        output.writeInt(0);
        super.serialize(output);
        output.writeInt(protocolVersion);
        output.writeString(authPayload);
        output.writeString(obfuscation);
        output.writeString(sni);
        output.writeString(alpn);
        output.writeBoolean(allowInsecure);
        output.writeInt(uploadMbps);
        output.writeInt(downloadMbps);
    }

    @Override
    public void deserialize(ByteBufferInput input) {
        input.readInt();
        super.deserialize(input);
        protocolVersion = input.readInt();
        authPayload = input.readString();
        obfuscation = input.readString();
        sni = input.readString();
        alpn = input.readString();
        allowInsecure = input.readBoolean();
        uploadMbps = input.readInt();
        downloadMbps = input.readInt();
    }

    @Override
    public HysteriaBean clone() {
        return KryoConverters.deserialize(new HysteriaBean(), KryoConverters.serialize(this));
    }
}
