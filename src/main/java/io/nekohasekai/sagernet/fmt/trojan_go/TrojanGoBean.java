package io.nekohasekai.sagernet.fmt.trojan_go;

import android.os.Parcelable;

import com.esotericsoftware.kryo.io.ByteBufferInput;
import com.esotericsoftware.kryo.io.ByteBufferOutput;

import io.nekohasekai.sagernet.fmt.AbstractBean;
import io.nekohasekai.sagernet.fmt.KryoConverters;
import io.nekohasekai.sagernet.fmt.Serializable;

public class TrojanGoBean extends AbstractBean {

    public String password;
    public String sni;
    public String type;
    public String host;
    public String path;
    public String encryption;
    public String plugin;
    public Boolean allowInsecure;

    public static final Parcelable.Creator<TrojanGoBean> CREATOR = new Serializable.CREATOR<TrojanGoBean>() {
        @Override
        public TrojanGoBean newInstance() {
            return new TrojanGoBean();
        }

        @Override
        public TrojanGoBean[] newArray(int size) {
            return new TrojanGoBean[size];
        }
    };

    @Override
    public void initializeDefaultValues() {
        super.initializeDefaultValues();
        if (password == null) password = "";
        if (sni == null) sni = "";
        if (type == null) type = "original";
        if (host == null) host = "";
        if (path == null) path = "";
        if (encryption == null) encryption = "";
        if (plugin == null) plugin = "";
        if (allowInsecure == null) allowInsecure = false;
    }

    @Override
    public void serialize(ByteBufferOutput output) {
        output.writeInt(0);
        super.serialize(output);
        output.writeString(password);
        output.writeString(sni);
        output.writeString(type);
        output.writeString(host);
        output.writeString(path);
        output.writeString(encryption);
        output.writeString(plugin);
        output.writeBoolean(allowInsecure);
    }

    @Override
    public void deserialize(ByteBufferInput input) {
        input.readInt();
        super.deserialize(input);
        password = input.readString();
        sni = input.readString();
        type = input.readString();
        host = input.readString();
        path = input.readString();
        encryption = input.readString();
        plugin = input.readString();
        allowInsecure = input.readBoolean();
    }

    @Override
    public TrojanGoBean clone() {
        return KryoConverters.deserialize(new TrojanGoBean(), KryoConverters.serialize(this));
    }
}
