package io.nekohasekai.sagernet.fmt

import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.fmt.http.HttpBean
import io.nekohasekai.sagernet.fmt.hysteria.HysteriaBean
import io.nekohasekai.sagernet.fmt.internal.AutoBalancerBean
import io.nekohasekai.sagernet.fmt.internal.ChainBean
import io.nekohasekai.sagernet.fmt.mieru.MieruBean
import io.nekohasekai.sagernet.fmt.naive.NaiveBean
import io.nekohasekai.sagernet.fmt.olcrtc.OlcRtcBean
import io.nekohasekai.sagernet.fmt.shadowsocks.ShadowsocksBean
import io.nekohasekai.sagernet.fmt.socks.SOCKSBean
import io.nekohasekai.sagernet.fmt.ssh.SSHBean
import io.nekohasekai.sagernet.fmt.trojan.TrojanBean
import io.nekohasekai.sagernet.fmt.trojan_go.TrojanGoBean
import io.nekohasekai.sagernet.fmt.trsl.TrslBean
import io.nekohasekai.sagernet.fmt.tuic.TuicBean
import io.nekohasekai.sagernet.fmt.v2ray.VMessBean
import io.nekohasekai.sagernet.fmt.wireguard.WireGuardBean
import moe.matsuri.nb4a.proxy.anytls.AnyTLSBean
import moe.matsuri.nb4a.proxy.config.ConfigBean
import moe.matsuri.nb4a.proxy.shadowtls.ShadowTLSBean
import moe.matsuri.nb4a.utils.Util

// Universal links carry any bean, or a subscription group, as sn://<kind>?<base64url of the zlib
// of its Kryo bytes>; MainActivity.importSubscription reads the group form back.
private val universalKinds: Map<String, () -> AbstractBean> = linkedMapOf(
    "socks" to ::SOCKSBean,
    "http" to ::HttpBean,
    "ss" to ::ShadowsocksBean,
    "vmess" to ::VMessBean,
    "trojan" to ::TrojanBean,
    "trojan-go" to ::TrojanGoBean,
    "mieru" to ::MieruBean,
    "naive" to ::NaiveBean,
    "hysteria" to ::HysteriaBean,
    "ssh" to ::SSHBean,
    "wg" to ::WireGuardBean,
    "tuic" to ::TuicBean,
    "shadowtls" to ::ShadowTLSBean,
    "anytls" to ::AnyTLSBean,
    "chain" to ::ChainBean,
    "config" to ::ConfigBean,
    "olcrtc" to ::OlcRtcBean,
    "trsl" to ::TrslBean,
    "balancer" to ::AutoBalancerBean,
)

private fun Serializable.universalPayload() = Util.b64EncodeUrlSafe(Util.zlibCompress(KryoConverters.serialize(this)))

fun AbstractBean.toUniversalLink(): String {
    val kind = universalKinds.entries.first { it.value().javaClass == javaClass }.key
    return "sn://$kind?${universalPayload()}"
}

fun ProxyGroup.toUniversalLink() = "sn://subscription?${universalPayload()}"

@JvmName("groupToUniversalLink")
fun toUniversalLink(group: ProxyGroup) = group.toUniversalLink()

fun parseUniversal(link: String): AbstractBean {
    val kind = link.substringAfter("://").substringBefore('?')
    val bean = universalKinds[kind]?.invoke() ?: error("unknown link kind: $kind")
    return KryoConverters.deserialize(bean, Util.zlibDecompress(Util.b64Decode(link.substringAfter('?'))))
}
