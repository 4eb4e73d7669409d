/*
 * Base for values that parcel as the byte array KryoConverters makes from them; each subclass
 * writes and reads its own fields through serialize and deserialize, which must handle them in the
 * same order.
 */
package io.nekohasekai.sagernet.fmt;

import android.os.Parcel;
import android.os.Parcelable;

import com.esotericsoftware.kryo.io.ByteBufferInput;
import com.esotericsoftware.kryo.io.ByteBufferOutput;

/**
 * A value stored and parcelled as the bytes its own serialize writes (see KryoConverters).
 */
public abstract class Serializable implements Parcelable {

    public void initializeDefaultValues() {
    }

    public abstract void serialize(ByteBufferOutput output);

    public abstract void deserialize(ByteBufferInput input);

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole object goes in as one length-prefixed byte array, the form createByteArray
        // reads back.
        dest.writeByteArray(KryoConverters.serialize(this));
    }

    public abstract static class CREATOR<T extends Serializable> implements Parcelable.Creator<T> {

        public abstract T newInstance();

        @Override
        public T createFromParcel(Parcel source) {
            // An empty instance from newInstance is filled from the parcel's bytes.
            return KryoConverters.deserialize(newInstance(), source.createByteArray());
        }
    }
}
