/*
 * The base of the profile beans. It holds the server address, port, name and description, fills in
 * missing values with defaults, and writes these fields to and reads them from a Kryo buffer in
 * one fixed order. The display helpers and the capability flags give subclasses defaults they can
 * override.
 */
package io.nekohasekai.sagernet.fmt;

import com.esotericsoftware.kryo.io.ByteBufferInput;
import com.esotericsoftware.kryo.io.ByteBufferOutput;

import moe.matsuri.nb4a.utils.JavaUtil;

/**
 * A profile's settings: the server fields every protocol shares. Subclasses write a version int,
 * then these fields through super.serialize, then their own.
 */
public abstract class AbstractBean extends Serializable {

    public String serverAddress;
    public Integer serverPort;
    public String name;
    public String serverDescription;

    public String displayName() {
        // A null or blank name falls back to address:port.
        return JavaUtil.isNotBlank(name) ? name : displayAddress();
    }

    public String displayAddress() {
        // Java string concatenation is used here, so a null port prints as the text null.
        return serverAddress + ":" + serverPort;
    }

    public boolean canICMPing() {
        return true;
    }

    public boolean canTCPing() {
        return true;
    }

    public boolean canMapping() {
        return true;
    }

    @Override
    public void initializeDefaultValues() {
        // A blank address, not only a null one, is reset to 127.0.0.1. A missing port becomes
        // 1080.
        if (JavaUtil.isNullOrBlank(serverAddress)) serverAddress = "127.0.0.1";
        if (serverPort == null) serverPort = 1080;
        if (name == null) name = "";
        if (serverDescription == null) serverDescription = "";
    }

    @Override
    public void serialize(ByteBufferOutput output) {
        output.writeString(serverAddress);
        // writeInt unboxes serverPort, so the port must be set before serialize runs, as
        // initializeDefaultValues ensures.
        output.writeInt(serverPort);
        output.writeString(name);
        output.writeString(serverDescription);
    }

    @Override
    public void deserialize(ByteBufferInput input) {
        // Fields are read in the exact order serialize wrote them. A subclass reads its version
        // int before calling this.
        serverAddress = input.readString();
        serverPort = input.readInt();
        name = input.readString();
        serverDescription = input.readString();
    }

    @Override
    public abstract AbstractBean clone();
}
