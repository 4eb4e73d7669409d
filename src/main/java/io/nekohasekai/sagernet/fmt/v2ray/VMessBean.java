package io.nekohasekai.sagernet.fmt.v2ray;

import android.os.Parcelable;

import com.esotericsoftware.kryo.io.ByteBufferInput;
import com.esotericsoftware.kryo.io.ByteBufferOutput;

import io.nekohasekai.sagernet.fmt.KryoConverters;
import io.nekohasekai.sagernet.fmt.Serializable;

public class VMessBean extends StandardV2RayBean {

    public Integer alterId;
    public Boolean isVLESS;

    public static final Parcelable.Creator<VMessBean> CREATOR = new Serializable.CREATOR<VMessBean>() {
        @Override
        public VMessBean newInstance() {
            return new VMessBean();
        }

        @Override
        public VMessBean[] newArray(int size) {
            return new VMessBean[size];
        }
    };

    @Override
    public void initializeDefaultValues() {
        super.initializeDefaultValues();
        if (alterId == null) alterId = 0;
        if (isVLESS == null) isVLESS = false;
    }

    @Override
    public void serialize(ByteBufferOutput output) {
        output.writeInt(0);
        super.serialize(output);
        output.writeInt(alterId);
        output.writeBoolean(isVLESS);
    }

    @Override
    public void deserialize(ByteBufferInput input) {
        input.readInt();
        super.deserialize(input);
        alterId = input.readInt();
        isVLESS = input.readBoolean();
    }

    @Override
    public VMessBean clone() {
        return KryoConverters.deserialize(new VMessBean(), KryoConverters.serialize(this));
    }
}
