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
     * A version int, then the base fields (the name among them). deserialize must consume exactly
     * the same bytes, so both sides change together; version 1 held the version alone.
     */
    @Override
    public void serialize(ByteBufferOutput output) {
        int version = 2;
        output.writeInt(version);
        // A balancer made in code has only its name set; the defaults fill the other base fields.
        initializeDefaultValues();
        super.serialize(output);
    }

    @Override
    public void deserialize(ByteBufferInput input) {
        int version = input.readInt();
        if (version >= 2) super.deserialize(input);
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
