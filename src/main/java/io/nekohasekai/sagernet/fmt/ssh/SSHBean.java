package io.nekohasekai.sagernet.fmt.ssh;

import android.os.Parcelable;

import com.esotericsoftware.kryo.io.ByteBufferInput;
import com.esotericsoftware.kryo.io.ByteBufferOutput;

import io.nekohasekai.sagernet.fmt.AbstractBean;
import io.nekohasekai.sagernet.fmt.KryoConverters;
import io.nekohasekai.sagernet.fmt.Serializable;

/** authType: 0 none, 1 password, 2 private key. */
public class SSHBean extends AbstractBean {

    public String username;
    public Integer authType;
    public String password;
    public String privateKey;
    public String privateKeyPassphrase;
    public String publicKey;

    public static final Parcelable.Creator<SSHBean> CREATOR = new Serializable.CREATOR<SSHBean>() {
        @Override
        public SSHBean newInstance() {
            return new SSHBean();
        }

        @Override
        public SSHBean[] newArray(int size) {
            return new SSHBean[size];
        }
    };

    @Override
    public void initializeDefaultValues() {
        super.initializeDefaultValues();
        if (username == null) username = "root";
        if (authType == null) authType = 1;
        if (password == null) password = "";
        if (privateKey == null) privateKey = "";
        if (privateKeyPassphrase == null) privateKeyPassphrase = "";
        if (publicKey == null) publicKey = "";
    }

    @Override
    public void serialize(ByteBufferOutput output) {
        output.writeInt(0);
        super.serialize(output);
        output.writeString(username);
        output.writeInt(authType);
        output.writeString(password);
        output.writeString(privateKey);
        output.writeString(privateKeyPassphrase);
        output.writeString(publicKey);
    }

    @Override
    public void deserialize(ByteBufferInput input) {
        input.readInt();
        super.deserialize(input);
        username = input.readString();
        authType = input.readInt();
        password = input.readString();
        privateKey = input.readString();
        privateKeyPassphrase = input.readString();
        publicKey = input.readString();
    }

    @Override
    public SSHBean clone() {
        return KryoConverters.deserialize(new SSHBean(), KryoConverters.serialize(this));
    }
}
