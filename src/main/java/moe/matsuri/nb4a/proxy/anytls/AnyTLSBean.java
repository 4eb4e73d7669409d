/*
 * Holds the settings of one AnyTLS profile and turns them into bytes and back with Kryo.
 * initializeDefaultValues replaces null fields with empty text or false. serialize writes a
 * leading 0, then the base fields, then this class's fields, and deserialize reads them in that
 * same order. clone runs the bean through both.
 */
package moe.matsuri.nb4a.proxy.anytls;

import android.os.Parcelable;

import com.esotericsoftware.kryo.io.ByteBufferInput;
import com.esotericsoftware.kryo.io.ByteBufferOutput;

import io.nekohasekai.sagernet.fmt.AbstractBean;
import io.nekohasekai.sagernet.fmt.KryoConverters;
import io.nekohasekai.sagernet.fmt.Serializable;

public class AnyTLSBean extends AbstractBean {

    public String password;
    public String sni;
    public String alpn;
    public String utlsFingerprint;
    public Boolean allowInsecure;

    public static final Parcelable.Creator<AnyTLSBean> CREATOR = new Serializable.CREATOR<AnyTLSBean>() {
        @Override
        public AnyTLSBean newInstance() {
            return new AnyTLSBean();
        }

        @Override
        public AnyTLSBean[] newArray(int size) {
            return new AnyTLSBean[size];
        }
    };

    @Override
    public void initializeDefaultValues() {
        super.initializeDefaultValues();
        if (password == null) password = "";
        if (sni == null) sni = "";
        if (alpn == null) alpn = "";
        if (utlsFingerprint == null) utlsFingerprint = "";
        // serialize unboxes allowInsecure for writeBoolean, so it must not be null by then.
        if (allowInsecure == null) allowInsecure = false;
    }

    @Override
    public void serialize(ByteBufferOutput output) {
        // deserialize reads this leading int back and ignores it, so the two methods must stay in
        // step field for field.
        output.writeInt(0);
        super.serialize(output);
        output.writeString(password);
        output.writeString(sni);
        output.writeString(alpn);
        output.writeString(utlsFingerprint);
        output.writeBoolean(allowInsecure);
    }

    @Override
    public void deserialize(ByteBufferInput input) {
        input.readInt();
        super.deserialize(input);
        password = input.readString();
        sni = input.readString();
        alpn = input.readString();
        utlsFingerprint = input.readString();
        allowInsecure = input.readBoolean();
    }

    @Override
    public AnyTLSBean clone() {
        // A field that serialize does not write comes back at the new bean's initial value.
        return KryoConverters.deserialize(new AnyTLSBean(), KryoConverters.serialize(this));
    }
}
