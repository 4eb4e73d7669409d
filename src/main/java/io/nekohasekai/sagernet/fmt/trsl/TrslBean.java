/*
 * Holds the settings of one TRSL-V1 profile and stores them as a versioned binary record.
 * initializeDefaultValues replaces each null field with a default. serialize writes a version tag,
 * then the parent's fields, then this class's fields in a fixed order, and deserialize reads them
 * back in that same order. clone copies the bean by running it through both. The version tag lets
 * records that lack the trailing transport string still load.
 */
package io.nekohasekai.sagernet.fmt.trsl;

import android.os.Parcelable;

import com.esotericsoftware.kryo.io.ByteBufferInput;
import com.esotericsoftware.kryo.io.ByteBufferOutput;

import io.nekohasekai.sagernet.fmt.AbstractBean;
import io.nekohasekai.sagernet.fmt.KryoConverters;
import io.nekohasekai.sagernet.fmt.Serializable;

public class TrslBean extends AbstractBean {

    public String transport;
    public String handshakeHost;
    public String serverKey;
    public Integer protocolVersion;

    public String username;
    public String deviceId;
    public String deviceSecret;

    public String vlessUuid;
    public String label;

    public String hostId;
    public String after;
    public Integer afterIndex;

    public static final Parcelable.Creator<TrslBean> CREATOR = new Serializable.CREATOR<TrslBean>() {
        @Override
        public TrslBean newInstance() {
            return new TrslBean();
        }

        @Override
        public TrslBean[] newArray(int size) {
            return new TrslBean[size];
        }
    };

    /**
     * This override and the next two report that the profile supports neither TCP ping, ICMP ping
     * nor mapping.
     */
    @Override
    public boolean canTCPing() {
        return false;

    }

    @Override
    public boolean canICMPing() {
        return false;

    }

    @Override
    public boolean canMapping() {
        return false;

    }

    @Override
    public String displayAddress() {

        return "";

    }

    @Override
    public void initializeDefaultValues() {
        super.initializeDefaultValues();
        if (transport == null) transport = "TRSL-V1";
        if (handshakeHost == null) handshakeHost = "";
        if (serverKey == null) serverKey = "";
        if (protocolVersion == null) protocolVersion = 0x0301;

        if (username == null) username = "";
        if (deviceId == null) deviceId = "";
        if (deviceSecret == null) deviceSecret = "";

        if (vlessUuid == null) vlessUuid = "";
        if (label == null) label = "TRSL-V1 | secure";

        if (hostId == null) hostId = "";
        if (after == null) after = "";
        if (afterIndex == null) afterIndex = 0;

        // A missing port, or a port equal to 1080, becomes 25565; any other stored port is kept,
        // so a port of 1080 never survives this call.
        if (serverPort == null || serverPort == 1080) serverPort = 25565;

    }

    @Override
    public void serialize(ByteBufferOutput output) {

        // Tag 1 marks that transport is appended after all other fields, and deserialize reads
        // this int before anything else.
        output.writeInt(1);

        super.serialize(output);

        output.writeString(handshakeHost);
        output.writeString(serverKey);
        // protocolVersion and afterIndex are unboxed to int here, so they must be non-null when
        // this runs; initializeDefaultValues guarantees that.
        output.writeInt(protocolVersion);

        output.writeString(username);
        output.writeString(deviceId);
        output.writeString(deviceSecret);

        output.writeString(vlessUuid);
        output.writeString(label);

        output.writeString(hostId);
        output.writeString(after);
        output.writeInt(afterIndex);

        // Transport goes last, so a record without it differs from a tagged one only in that
        // missing tail.
        output.writeString(transport);

    }

    @Override
    public void deserialize(ByteBufferInput input) {

        int version = input.readInt();

        super.deserialize(input);

        handshakeHost = input.readString();
        serverKey = input.readString();
        protocolVersion = input.readInt();

        username = input.readString();
        deviceId = input.readString();
        deviceSecret = input.readString();

        vlessUuid = input.readString();
        label = input.readString();

        hostId = input.readString();
        after = input.readString();
        afterIndex = input.readInt();

        // A tag below 1 means the record ends after afterIndex, so nothing more is read and the
        // default "TRSL-V1" is used.
        transport = version >= 1 ? input.readString() : "TRSL-V1";

    }

    @Override
    public TrslBean clone() {

        // Copies the bean by serializing it to bytes and reading those bytes into a fresh bean, so
        // each field passes through the same write and read order.
        return KryoConverters.deserialize(new TrslBean(), KryoConverters.serialize(this));

    }

}
