package io.nekohasekai.sagernet.fmt

import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.fmt.v2ray.VMessBean
import io.nekohasekai.sagernet.group.RawUpdater
import io.nekohasekai.sagernet.ktx.SubscriptionFoundException
import io.nekohasekai.sagernet.ktx.applyDefaultValues
import kotlinx.coroutines.runBlocking
import moe.matsuri.nb4a.Protocols
import moe.matsuri.nb4a.proxy.config.ConfigBean
import moe.matsuri.nb4a.utils.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Modifier

@RunWith(RobolectricTestRunner::class)
class ShareLinksTest {

    private val links = listOf(
        "ss://YWVzLTI1Ni1nY206cGFzcw@1.2.3.4:8388/?plugin=obfs-local%3Bobfs%3Dhttp#SS%20node",
        "ss://2022-blake3-aes-128-gcm:a2V5%2B%2F%3D@5.6.7.8:443#SS22",
        "ss://" + Util.b64EncodeUrlSafe("aes-128-gcm:pw@9.9.9.9:8388".toByteArray()) + "#Legacy",
        "vmess://" + Util.b64EncodeUrlSafe(
            """{"v":"2","ps":"VM","add":"vm.example","port":"443","id":"b831381d-6324-4d53-ad4f-8cda48b30811","aid":"0","scy":"auto","net":"ws","host":"cdn.example","path":"/ws?ed=2048","tls":"tls","sni":"vm.example"}""".toByteArray()
        ),
        "vless://b831381d-6324-4d53-ad4f-8cda48b30811@[2001:db8::1]:443?encryption=none&flow=xtls-rprx-vision&security=reality&sni=www.example.com&fp=chrome&pbk=SOMEKEY&sid=ab12&type=tcp#%F0%9F%87%A9%F0%9F%87%AA%20DE",
        "trojan://p%40ss@tr.example:443?security=tls&type=grpc&serviceName=svc&allowInsecure=1#Trojan",
        "socks5://user:pa%3Ass@10.0.0.1:1080#Socks",
        "https://u:p@proxy.example:8443?sni=front.example#HTTPS",
        "hy2://secret@hy.example:8443/?obfs=salamander&obfs-password=ob&sni=hy.example&insecure=1#Hy2",
        "hysteria://hy1.example:443?auth=a&peer=p.example&upmbps=10&downmbps=50&alpn=h3&obfs=xplus&obfsParam=x#Hy1",
        "tuic://b831381d-6324-4d53-ad4f-8cda48b30811:tok@tuic.example:443?congestion_control=bbr&udp_relay_mode=quic&alpn=h3&sni=t.example#TUIC",
        "wireguard://cHJpdmF0ZQ%3D%3D@wg.example:51820?publickey=cHVibGlj%2B%2F%3D&address=10.0.0.2%2F32%2Cfd00%3A%3A2%2F128&mtu=1280&reserved=1%2C2%2C3#WG",
        "anytls://pw@any.example:443/?sni=s.example&insecure=1#Any",
        "naive+https://n:pw@naive.example:443?extra-headers=X-A%3A1#Naive",
        "trojan-go://pw@tg.example:443/?sni=tg.example&type=ws&host=h.example&path=%2Fp#TG",
        "mierus://mu:mp@mieru.example?port=6666&protocol=TCP&mtu=1400&profile=Mieru",
        "olcrtc://wbstream?vp8channel@room42#${"ab".repeat(32)}\$Olc",
    )

    /** Every public field of the bean with its defaults filled, for comparing beans readably. */
    private fun fieldsOf(bean: AbstractBean) = bean.applyDefaultValues().javaClass.fields
        .filterNot { Modifier.isStatic(it.modifiers) }.joinToString { "${it.name}=${it.get(bean)}" }

    /** A pasted list of many types is stored, exported as links and read back with every field. */
    @Test
    fun linkListRoundTripsThroughProfiles() = runBlocking {
        val parsed = RawUpdater.parseRaw(links.joinToString("\n"))!!
        assertEquals(links.size, parsed.size)
        val groupId = GroupManager.createGroup(ProxyGroup(name = "Imported")).id
        parsed.forEach { ProfileManager.createProfile(groupId, it) }
        val exported = SagerDatabase.proxyDao.getByGroup(groupId).joinToString("\n") { it.toStdLink() }
        val reparsed = RawUpdater.parseRaw(exported)!!
        assertEquals(parsed.map(::fieldsOf), reparsed.map(::fieldsOf))
        val vless = reparsed.filterIsInstance<VMessBean>().single { it.isVLESS }
        assertEquals("xtls-rprx-vision", vless.encryption)
        assertEquals("2001:db8::1", vless.serverAddress)
        assertEquals("\uD83C\uDDE9\uD83C\uDDEA DE", vless.name)
    }

    /**
     * A base64 list is decoded and its broken links skipped; an Xray config becomes a ConfigBean of
     * its proxy outbound; a subscription link is handed on.
     */
    @Test
    fun parsingBranches() {
        val list = listOf(links[4], "vmess://not-base64!", "ss://@:", links[6]).joinToString("\r\n")
        val fromBase64 = RawUpdater.parseRaw(Util.b64EncodeUrlSafe(list.toByteArray()))!!
        assertEquals(listOf("VMessBean", "SOCKSBean"), fromBase64.map { it.javaClass.simpleName })
        assertEquals(null, RawUpdater.parseRaw("hello world"))

        val config = """{"remarks":"NL","outbounds":[{"protocol":"freedom","tag":"direct"},
            {"protocol":"vless","tag":"proxy","settings":{"vnext":[{"address":"nl.example","port":443}]}}]}"""
        val bean = RawUpdater.parseRaw(config, "sub.json")!!.single() as ConfigBean
        assertEquals(1, bean.type)
        assertEquals("NL", bean.name)
        assertTrue(bean.fromSubscriptionJson)
        assertEquals("vless", org.json.JSONObject(bean.config).getString("protocol"))

        assertThrows(SubscriptionFoundException::class.java) {
            RawUpdater.parseRaw("sn://subscription?url=https%3A%2F%2Fsub.example%2Fa")
        }
    }

    /** Profiles that differ only in name are duplicates; another password is not. */
    @Test
    fun deduplication() {
        val (a, b, c) = listOf("#A", "#B", "#C").mapIndexed { i, name ->
            RawUpdater.parseRaw(links[6].substringBefore('#').replace("pa%3Ass", if (i == 2) "other" else "pa%3Ass") + name)!!
                .single().applyDefaultValues()
        }
        val seen = LinkedHashSet<Protocols.Deduplication>()
        assertEquals(listOf(true, false, true), listOf(a, b, c).map { seen.add(Protocols.Deduplication(it, "SOCKS5")) })
    }
}
