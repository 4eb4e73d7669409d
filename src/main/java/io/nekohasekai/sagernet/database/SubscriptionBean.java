/*
 * Holds one subscription's link, request settings, auto-update flag and the results of its last
 * update, and writes these to and reads them from a Kryo buffer for storage. The byte layout has
 * no field names, so serialize and deserialize must walk the same fields in the same order, and a
 * new field has to go in at the same place in both.
 */
package io.nekohasekai.sagernet.database;

import com.esotericsoftware.kryo.io.ByteBufferInput;
import com.esotericsoftware.kryo.io.ByteBufferOutput;

import io.nekohasekai.sagernet.fmt.Serializable;

/**
 * A subscription group's settings and the state of its last update; lastUpdated is in epoch
 * seconds, subscriptionUserinfo is the server's Subscription-Userinfo header.
 */
public class SubscriptionBean extends Serializable {

    public String link = "";
    public String token = "";
    public String customUserAgent = "";
    public Boolean autoUpdate = false;
    public Integer lastUpdated = 0;
    public String subscriptionUserinfo = "";
    public Long bytesUsed = 0L;
    public Long bytesRemaining = 0L;
    public Long cabinetSyncId = 0L;
    public String cabinetTariffName = "";

    @Override
    public void serialize(ByteBufferOutput output) {
        // A leading version int of 0. deserialize reads this value and never checks it, so every
        // stored record is read with this one layout.
        output.writeInt(0);
        output.writeString(link);
        output.writeString(token);
        output.writeString(customUserAgent);
        // writeBoolean, writeInt and writeLong unbox their arguments, so each boxed field must be
        // non-null when serialize runs. The initial values keep them set.
        output.writeBoolean(autoUpdate);
        output.writeInt(lastUpdated);
        output.writeString(subscriptionUserinfo);
        output.writeLong(bytesUsed);
        output.writeLong(bytesRemaining);
        output.writeLong(cabinetSyncId);
        output.writeString(cabinetTariffName);
    }

    @Override
    public void deserialize(ByteBufferInput input) {
        // The version int is consumed here so that the fields after it line up.
        input.readInt();
        link = input.readString();
        token = input.readString();
        customUserAgent = input.readString();
        autoUpdate = input.readBoolean();
        lastUpdated = input.readInt();
        subscriptionUserinfo = input.readString();
        bytesUsed = input.readLong();
        bytesRemaining = input.readLong();
        cabinetSyncId = input.readLong();
        cabinetTariffName = input.readString();
    }
}
