package io.nekohasekai.sagernet.fmt.internal;

import android.os.Parcelable;

import com.esotericsoftware.kryo.io.ByteBufferInput;
import com.esotericsoftware.kryo.io.ByteBufferOutput;

import java.util.ArrayList;
import java.util.List;

import io.nekohasekai.sagernet.fmt.KryoConverters;
import io.nekohasekai.sagernet.fmt.Serializable;

public class ChainBean extends InternalBean {

    public List<Long> proxies;

    public static final Parcelable.Creator<ChainBean> CREATOR = new Serializable.CREATOR<ChainBean>() {
        @Override
        public ChainBean newInstance() {
            return new ChainBean();
        }

        @Override
        public ChainBean[] newArray(int size) {
            return new ChainBean[size];
        }
    };

    @Override
    public void initializeDefaultValues() {
        super.initializeDefaultValues();
        if (proxies == null) proxies = new ArrayList<>();
    }

    @Override
    public void serialize(ByteBufferOutput output) {
        output.writeInt(0);
        super.serialize(output);
        output.writeInt(proxies.size());
        for (Long id : proxies) output.writeLong(id);
    }

    @Override
    public void deserialize(ByteBufferInput input) {
        input.readInt();
        super.deserialize(input);
        proxies = new ArrayList<>();
        for (int i = input.readInt(); i > 0; i--) proxies.add(input.readLong());
    }

    @Override
    public ChainBean clone() {
        return KryoConverters.deserialize(new ChainBean(), KryoConverters.serialize(this));
    }
}
