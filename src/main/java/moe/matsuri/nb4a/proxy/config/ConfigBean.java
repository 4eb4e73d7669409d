/*
 * Stores a profile defined in JSON and serializes it with Kryo. The defaults set type to 0, config
 * and customConfigJson to empty text, and fromSubscriptionJson to false. serialize writes a
 * leading 0, the InternalBean fields, then type, config, customConfigJson, fromSubscriptionJson
 * and trslBalancerPanel, and deserialize reads them back in that order. clone copies the bean
 * through that byte form.
 */
package moe.matsuri.nb4a.proxy.config;

import android.os.Parcelable;

import com.esotericsoftware.kryo.io.ByteBufferInput;
import com.esotericsoftware.kryo.io.ByteBufferOutput;

import io.nekohasekai.sagernet.fmt.KryoConverters;
import io.nekohasekai.sagernet.fmt.Serializable;
import io.nekohasekai.sagernet.fmt.internal.InternalBean;

/**
 * A profile written as JSON: type 1 holds one Xray outbound (an object with "protocol"). Beans made
 * from a subscription's JSON keep that whole document in customConfigJson (fromSubscriptionJson).
 */
public class ConfigBean extends InternalBean {

    /**
     * writeInt unboxes type in serialize, so it needs a value first; initializeDefaultValues gives
     * it 0.
     */
    public Integer type;
    public String config;
    public String customConfigJson;
    public Boolean fromSubscriptionJson;
    /**
     * This field is written and read last, and the five writes must match the five reads in order.
     */
    public String trslBalancerPanel;

    public static final Parcelable.Creator<ConfigBean> CREATOR = new Serializable.CREATOR<ConfigBean>() {
        @Override
        public ConfigBean newInstance() {
            return new ConfigBean();
        }

        @Override
        public ConfigBean[] newArray(int size) {
            return new ConfigBean[size];
        }
    };

    @Override
    public void initializeDefaultValues() {
        super.initializeDefaultValues();
        if (type == null) type = 0;
        if (config == null) config = "";
        if (customConfigJson == null) customConfigJson = "";
        if (fromSubscriptionJson == null) fromSubscriptionJson = false;
    }

    @Override
    public void serialize(ByteBufferOutput output) {
        // deserialize reads this leading int first and skips it.
        output.writeInt(0);
        super.serialize(output);
        output.writeInt(type);
        output.writeString(config);
        output.writeString(customConfigJson);
        // fromSubscriptionJson is unboxed here, so it must be set, as initializeDefaultValues
        // does.
        output.writeBoolean(fromSubscriptionJson);
        output.writeString(trslBalancerPanel);
    }

    @Override
    public void deserialize(ByteBufferInput input) {
        input.readInt();
        super.deserialize(input);
        type = input.readInt();
        config = input.readString();
        customConfigJson = input.readString();
        fromSubscriptionJson = input.readBoolean();
        trslBalancerPanel = input.readString();
    }

    @Override
    public ConfigBean clone() {
        return KryoConverters.deserialize(new ConfigBean(), KryoConverters.serialize(this));
    }
}
