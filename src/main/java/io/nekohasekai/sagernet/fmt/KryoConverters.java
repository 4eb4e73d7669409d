package io.nekohasekai.sagernet.fmt;

import androidx.room.TypeConverter;

import com.esotericsoftware.kryo.io.ByteBufferInput;
import com.esotericsoftware.kryo.io.ByteBufferOutput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import io.nekohasekai.sagernet.database.SubscriptionBean;
import io.nekohasekai.sagernet.fmt.internal.AutoBalancerBean;
import io.nekohasekai.sagernet.fmt.olcrtc.OlcRtcBean;
import io.nekohasekai.sagernet.fmt.trsl.TrslBean;

/**
 * Turns a Serializable into the bytes its serialize writes and back; Room stores beans this way.
 */
public class KryoConverters {

    @TypeConverter
    public static byte[] serialize(Serializable bean) {
        if (bean == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBufferOutput buffer = new ByteBufferOutput(out);
        bean.serialize(buffer);
        buffer.close();
        return out.toByteArray();
    }

    public static <T extends Serializable> T deserialize(T bean, byte[] bytes) {
        if (bytes == null) return bean;
        bean.deserialize(new ByteBufferInput(new ByteArrayInputStream(bytes)));
        return bean;
    }

    @TypeConverter
    public static OlcRtcBean olcRtcDeserialize(byte[] bytes) {
        return bytes == null ? null : deserialize(new OlcRtcBean(), bytes);
    }

    @TypeConverter
    public static TrslBean trslDeserialize(byte[] bytes) {
        return bytes == null ? null : deserialize(new TrslBean(), bytes);
    }

    @TypeConverter
    public static AutoBalancerBean autoBalancerDeserialize(byte[] bytes) {
        return bytes == null ? null : deserialize(new AutoBalancerBean(), bytes);
    }

    @TypeConverter
    public static SubscriptionBean subscriptionDeserialize(byte[] bytes) {
        return bytes == null ? null : deserialize(new SubscriptionBean(), bytes);
    }
}
