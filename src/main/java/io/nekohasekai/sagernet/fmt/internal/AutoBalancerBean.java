package io.nekohasekai.sagernet.fmt.internal;

import android.os.Parcelable;

import com.esotericsoftware.kryo.io.ByteBufferInput;
import com.esotericsoftware.kryo.io.ByteBufferOutput;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.SagerNet;
import io.nekohasekai.sagernet.fmt.KryoConverters;
import io.nekohasekai.sagernet.fmt.Serializable;

import moe.matsuri.nb4a.utils.JavaUtil;

/**
 * An internal profile type. Its only state here is the display name from InternalBean.
 */
public class AutoBalancerBean extends InternalBean {

    public static final Parcelable.Creator<AutoBalancerBean> CREATOR = new Serializable.CREATOR<AutoBalancerBean>() {

        @Override
        public AutoBalancerBean newInstance() {

            return new AutoBalancerBean();
        }

        @Override
        public AutoBalancerBean[] newArray(int size) {
            return new AutoBalancerBean[size];
        }
    };

    @Override
    public String displayName() {
        // A blank name falls back to the localized default label.
        return JavaUtil.isNotBlank(name) ? name : SagerNet.application.getString(R.string.auto_balancer_default_name);
    }

    /**
     * Only a version int is written. deserialize must consume exactly the same bytes, so both
     * sides change together.
     */
    @Override
    public void serialize(ByteBufferOutput output) {
        int version = 1;
        output.writeInt(version);

    }

    @Override
    public void deserialize(ByteBufferInput input) {
        // The version is read only to keep the stream aligned. No value is acted on yet.
        input.readInt();

    }

    @Override
    public AutoBalancerBean clone() {
        // Copies by a Kryo round trip, so the copy holds only what serialize writes.
        return KryoConverters.deserialize(new AutoBalancerBean(), KryoConverters.serialize(this));
    }

    public String displayType() {
        return SagerNet.application.getString(R.string.profile_auto_balancer_type);
    }
}
