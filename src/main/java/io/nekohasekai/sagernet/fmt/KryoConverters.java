/*
 * Converts beans to and from the byte arrays Room stores. serialize is the single writer for every
 * Serializable: it sends the bean's fields through a Kryo ByteBufferOutput into memory. Each typed
 * method makes a fresh bean of its class and fills it through the shared deserialize, because Room
 * picks a converter by its return type. The bytes carry no type tag, so a column must be read with
 * the converter for the bean class that wrote it.
 */
package io.nekohasekai.sagernet.fmt;

import androidx.room.TypeConverter;

import com.esotericsoftware.kryo.io.ByteBufferInput;
import com.esotericsoftware.kryo.io.ByteBufferOutput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import io.nekohasekai.sagernet.database.SubscriptionBean;
import io.nekohasekai.sagernet.fmt.http.HttpBean;
import io.nekohasekai.sagernet.fmt.hysteria.HysteriaBean;
import io.nekohasekai.sagernet.fmt.internal.AutoBalancerBean;
import io.nekohasekai.sagernet.fmt.internal.ChainBean;
import io.nekohasekai.sagernet.fmt.mieru.MieruBean;
import io.nekohasekai.sagernet.fmt.naive.NaiveBean;
import io.nekohasekai.sagernet.fmt.olcrtc.OlcRtcBean;
import io.nekohasekai.sagernet.fmt.shadowsocks.ShadowsocksBean;
import io.nekohasekai.sagernet.fmt.socks.SOCKSBean;
import io.nekohasekai.sagernet.fmt.ssh.SSHBean;
import io.nekohasekai.sagernet.fmt.trojan.TrojanBean;
import io.nekohasekai.sagernet.fmt.trojan_go.TrojanGoBean;
import io.nekohasekai.sagernet.fmt.trsl.TrslBean;
import io.nekohasekai.sagernet.fmt.tuic.TuicBean;
import io.nekohasekai.sagernet.fmt.v2ray.VMessBean;
import io.nekohasekai.sagernet.fmt.wireguard.WireGuardBean;

import moe.matsuri.nb4a.proxy.anytls.AnyTLSBean;
import moe.matsuri.nb4a.proxy.config.ConfigBean;
import moe.matsuri.nb4a.proxy.shadowtls.ShadowTLSBean;

/**
 * Turns a Serializable into the bytes its serialize writes and back; Room stores beans this way.
 */
public class KryoConverters {

    /**
     * A null bean is stored as a null column rather than as empty bytes.
     */
    @TypeConverter
    public static byte[] serialize(Serializable bean) {
        if (bean == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBufferOutput buffer = new ByteBufferOutput(out);
        bean.serialize(buffer);
        // Closing flushes the buffered bytes into out, so out would be incomplete if read before
        // this call.
        buffer.close();
        return out.toByteArray();
    }

    /**
     * Fills the given instance in place and returns it. With null bytes, the bean comes back
     * exactly as it was passed in, not reset.
     */
    public static <T extends Serializable> T deserialize(T bean, byte[] bytes) {
        if (bytes == null) return bean;
        // The bean's deserialize must read exactly what its serialize wrote, in the same order.
        bean.deserialize(new ByteBufferInput(new ByteArrayInputStream(bytes)));
        return bean;
    }

    /**
     * Like every typed converter below, null bytes give null rather than an empty bean.
     */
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
    public static SOCKSBean socksDeserialize(byte[] bytes) {
        return bytes == null ? null : deserialize(new SOCKSBean(), bytes);
    }

    @TypeConverter
    public static HttpBean httpDeserialize(byte[] bytes) {
        return bytes == null ? null : deserialize(new HttpBean(), bytes);
    }

    @TypeConverter
    public static ShadowsocksBean shadowsocksDeserialize(byte[] bytes) {
        return bytes == null ? null : deserialize(new ShadowsocksBean(), bytes);
    }

    @TypeConverter
    public static VMessBean vmessDeserialize(byte[] bytes) {
        return bytes == null ? null : deserialize(new VMessBean(), bytes);
    }

    @TypeConverter
    public static TrojanBean trojanDeserialize(byte[] bytes) {
        return bytes == null ? null : deserialize(new TrojanBean(), bytes);
    }

    @TypeConverter
    public static TrojanGoBean trojanGoDeserialize(byte[] bytes) {
        return bytes == null ? null : deserialize(new TrojanGoBean(), bytes);
    }

    @TypeConverter
    public static MieruBean mieruDeserialize(byte[] bytes) {
        return bytes == null ? null : deserialize(new MieruBean(), bytes);
    }

    @TypeConverter
    public static NaiveBean naiveDeserialize(byte[] bytes) {
        return bytes == null ? null : deserialize(new NaiveBean(), bytes);
    }

    @TypeConverter
    public static HysteriaBean hysteriaDeserialize(byte[] bytes) {
        return bytes == null ? null : deserialize(new HysteriaBean(), bytes);
    }

    @TypeConverter
    public static SSHBean sshDeserialize(byte[] bytes) {
        return bytes == null ? null : deserialize(new SSHBean(), bytes);
    }

    @TypeConverter
    public static WireGuardBean wireguardDeserialize(byte[] bytes) {
        return bytes == null ? null : deserialize(new WireGuardBean(), bytes);
    }

    @TypeConverter
    public static TuicBean tuicDeserialize(byte[] bytes) {
        return bytes == null ? null : deserialize(new TuicBean(), bytes);
    }

    @TypeConverter
    public static ShadowTLSBean shadowTLSDeserialize(byte[] bytes) {
        return bytes == null ? null : deserialize(new ShadowTLSBean(), bytes);
    }

    @TypeConverter
    public static AnyTLSBean anyTLSDeserialize(byte[] bytes) {
        return bytes == null ? null : deserialize(new AnyTLSBean(), bytes);
    }

    @TypeConverter
    public static ChainBean chainDeserialize(byte[] bytes) {
        return bytes == null ? null : deserialize(new ChainBean(), bytes);
    }

    @TypeConverter
    public static ConfigBean configDeserialize(byte[] bytes) {
        return bytes == null ? null : deserialize(new ConfigBean(), bytes);
    }

    /**
     * SubscriptionBean's bytes start with the version int its deserialize reads and discards.
     */
    @TypeConverter
    public static SubscriptionBean subscriptionDeserialize(byte[] bytes) {
        return bytes == null ? null : deserialize(new SubscriptionBean(), bytes);
    }
}
