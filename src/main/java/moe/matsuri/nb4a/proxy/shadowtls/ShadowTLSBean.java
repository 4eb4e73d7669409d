/*
 * Holds a ShadowTLS profile's settings and stores them with Kryo. initializeDefaultValues sets
 * protocolVersion to 3, the strings to empty text and allowInsecure to false. serialize writes a
 * leading 0, the AbstractBean fields, then protocolVersion, password, sni, alpn, utlsFingerprint
 * and allowInsecure, and deserialize must read them in exactly that order. clone is a round trip
 * through those bytes.
 */
package moe.matsuri.nb4a.proxy.shadowtls;

import android.os.Parcelable;

import com.esotericsoftware.kryo.io.ByteBufferInput;
import com.esotericsoftware.kryo.io.ByteBufferOutput;

import io.nekohasekai.sagernet.fmt.AbstractBean;
import io.nekohasekai.sagernet.fmt.KryoConverters;
import io.nekohasekai.sagernet.fmt.Serializable;

public class ShadowTLSBean extends AbstractBean {

    public Integer protocolVersion;
    public String password;
    public String sni;
    public String alpn;
    public String utlsFingerprint;
    public Boolean allowInsecure;

    public static final Parcelable.Creator<ShadowTLSBean> CREATOR = new Serializable.CREATOR<ShadowTLSBean>() {
        @Override
        public ShadowTLSBean newInstance() {
            return new ShadowTLSBean();
        }

        @Override
        public ShadowTLSBean[] newArray(int size) {
            return new ShadowTLSBean[size];
        }
    };

    @Override
    public void initializeDefaultValues() {
        super.initializeDefaultValues();
        // A new profile uses protocol version 3 unless one is already set.
        if (protocolVersion == null) protocolVersion = 3;
        if (password == null) password = "";
        if (sni == null) sni = "";
        if (alpn == null) alpn = "";
        if (utlsFingerprint == null) utlsFingerprint = "";
        if (allowInsecure == null) allowInsecure = false;
    }

    @Override
    public void serialize(ByteBufferOutput output) {
        output.writeInt(0);
        super.serialize(output);
        // protocolVersion and allowInsecure are unboxed when written, so a null there would throw
        // a NullPointerException; the defaults prevent that.
        output.writeInt(protocolVersion);
        output.writeString(password);
        output.writeString(sni);
        output.writeString(alpn);
        output.writeString(utlsFingerprint);
        output.writeBoolean(allowInsecure);
    }

    @Override
    public void deserialize(ByteBufferInput input) {
        // Skips the leading 0 that serialize writes first.
        input.readInt();
        super.deserialize(input);
        protocolVersion = input.readInt();
        password = input.readString();
        sni = input.readString();
        alpn = input.readString();
        utlsFingerprint = input.readString();
        allowInsecure = input.readBoolean();
    }

    @Override
    public ShadowTLSBean clone() {
        // Fields that serialize does not write come back at the fresh bean's values.
        return KryoConverters.deserialize(new ShadowTLSBean(), KryoConverters.serialize(this));
    }
}
