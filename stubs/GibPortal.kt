/*
 * Yerine geçen sunucu: GİB e-Arşiv portalı (earsivportal / earsivportaltest), yalnız loopback'te.
 * GibIstemci'nin gönderdiği assos-login, dispatch ve download isteklerini gerçek durumla karşılar:
 * kullanıcılar ve mükellef sicili stubs/gib.json'dan okunur, taslaklar bellekte tutulur.
 * SMS bir cihazdır: "gönderilen" son kod sonSms'te okunur.
 * GibIstemci buraya -Darsivfatura.gib=<adres> ayarıyla yönelir.
 */
package co.cyvavio.arsivfatura.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.security.SecureRandom
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

class GibPortal(veri: File = File("stubs/gib.json")) {
    private val kayit = JSONObject(veri.readText())
    private val kullanicilar = nesneler(kayit.getJSONArray("kullanicilar")).associateBy { it.getString("kod") }
    private val sicil = nesneler(kayit.getJSONArray("sicil")).associateBy { it.getString("no") }
    private val oturumlar = HashMap<String, JSONObject>()     // token -> kullanıcı
    private val taslaklar = mutableListOf<JSONObject>()
    private val smslar = HashMap<String, String>()            // oid -> kod
    private var belgeSira = 0
    private val TARIH = DateTimeFormatter.ofPattern("dd/MM/yyyy")
    @Volatile var sonSms: String? = null
        private set

    private val sunucu = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/earsiv-services/") { x -> synchronized(this@GibPortal) { karsila(x) } }
        start()
    }
    val adres get() = "http://${sunucu.address.address.hostAddress}:${sunucu.address.port}"

    fun durdur() = sunucu.stop(0)

    private fun nesneler(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }

    private fun form(s: String?) = (s ?: "").split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private fun hata(metin: String, tur: String = "2") =
        JSONObject().put("error", "1").put("messages", JSONArray().put(JSONObject().put("type", tur).put("text", metin)))

    private fun karsila(x: HttpExchange) {
        val (kod, tip, govde) = try {
            val f = form(x.requestURI.rawQuery) + form(x.requestBody.readBytes().toString(Charsets.UTF_8))
            when (x.requestURI.path) {
                "/earsiv-services/assos-login" -> Triple(200, "application/json", giris(f).toString())
                "/earsiv-services/dispatch" -> Triple(200, "application/json", dispatch(f).toString())
                "/earsiv-services/download" -> indir(f).let { Triple(200, if (it is ByteArray) "application/zip" else "application/json", it) }
                else -> Triple(404, "text/html", "<html><body>Bulunamadı</body></html>")
            }
        } catch (e: Exception) {
            Triple(500, "text/html", "<html><body>Sunucu hatası: ${e.javaClass.simpleName}</body></html>")
        }
        val baytlar = if (govde is ByteArray) govde else govde.toString().toByteArray(Charsets.UTF_8)
        x.responseHeaders.add("Content-Type", "$tip; charset=UTF-8")
        x.sendResponseHeaders(kod, baytlar.size.toLong())
        x.responseBody.use { it.write(baytlar) }
    }

    private fun giris(f: Map<String, String>): JSONObject {
        if (f["assoscmd"] == "logout") {
            oturumlar.remove(f["token"])
            return JSONObject().put("data", "Çıkış yapıldı.")
        }
        val k = kullanicilar[f["userid"]]
        if (k == null || k.getString("sifre") != f["sifre"]) return hata("Kullanıcı kodu veya şifre hatalı.")
        if (k in oturumlar.values) return hata("Aynı kullanıcı ile birden fazla oturum açılamaz.")
        val token = UUID.randomUUID().toString().replace("-", "")
        oturumlar[token] = k
        return JSONObject().put("token", token).put("redirectUrl", "/index.jsp")
    }

    private fun dispatch(f: Map<String, String>): JSONObject {
        val k = oturumlar[f["token"]] ?: return hata("Oturum zaman aşımına uğradı, yeniden giriş yapınız.", "4")
        val jp = JSONObject(f["jp"] ?: "{}")
        val benim = taslaklar.filter { it.getString("kullanici") == k.getString("kod") }
        val veri: Any = when (f["cmd"]) {
            "SIDE.GET_EAGER_BF_DEFS" -> JSONObject()
            "EARSIV_PORTAL_KULLANICI_BILGILERI_GETIR" -> JSONObject().apply {
                for (a in listOf("vknTckn", "unvan", "ad", "soyad", "vergiDairesi")) put(a, k.getString(a))
            }
            "SICIL_VEYA_MERNISTEN_BILGILERI_GETIR" -> sicil[jp.optString("vknTcknn")]
                ?.let { s -> JSONObject().apply { for (a in listOf("unvan", "adi", "soyadi", "vergiDairesi")) put(a, s.getString(a)) } }
                ?: return hata("Girilen numaraya ait mükellef bulunamadı.")
            "EARSIV_PORTAL_FATURA_OLUSTUR" -> {
                val no = jp.optString("vknTckn")
                if (no.length !in 10..11 || !no.all { it.isDigit() }) return hata("Alıcı VKN/TCKN 10 ya da 11 haneli olmalıdır.")
                if (jp.optJSONArray("malHizmetTable")?.length() ?: 0 == 0) return hata("En az bir mal/hizmet satırı giriniz.")
                taslaklar += JSONObject().put("kullanici", k.getString("kod")).put("govde", jp)
                    .put("ettn", UUID.randomUUID().toString()).put("belgeNumarasi", "")
                    .put("aliciVknTckn", no)
                    .put("aliciUnvanAdSoyad", jp.optString("aliciUnvan").ifEmpty { "${jp.optString("aliciAdi")} ${jp.optString("aliciSoyadi")}".trim() })
                    .put("belgeTarihi", jp.getString("faturaTarihi")).put("belgeTuru", "FATURA")
                    .put("onayDurumu", "Onaylanmadı")
                "Faturanız başarıyla oluşturulmuştur. Düzenlenen Belgeler menüsünden faturanıza ulaşabilirsiniz."
            }
            "EARSIV_PORTAL_TASLAKLARI_GETIR" -> {
                val bas = tarih(jp.getString("baslangic")); val bit = tarih(jp.getString("bitis"))
                JSONArray(benim.filter { tarih(it.getString("belgeTarihi")) in bas..bit }.map { satir(it) })
            }
            "EARSIV_PORTAL_FATURA_GOSTER" -> html(benim.first { it.getString("ettn") == jp.getString("ettn") })
            "EARSIV_PORTAL_FATURA_SIL" -> {
                val ettnler = nesneler(jp.getJSONArray("silinecekler")).map { it.getString("ettn") }
                val silinecek = benim.filter { it.getString("ettn") in ettnler }
                if (silinecek.any { it.getString("onayDurumu") == "Onaylandı" }) return hata("Onaylanmış belgeler silinemez.")
                taslaklar.removeAll(silinecek)
                "${silinecek.size} adet taslak başarıyla silindi."
            }
            "EARSIV_PORTAL_TELEFONNO_SORGULA" -> JSONObject().put("telefon", k.getString("telefon"))
            "EARSIV_PORTAL_SMSSIFRE_GONDER" -> {
                val oid = UUID.randomUUID().toString().replace("-", "").take(16)
                // The six-digit code is only kept against the oid and exposed through sonSms, and
                // no message goes out, whereas the real e-Arşiv portal sends the verification code
                // by SMS to the user's phone.
                smslar[oid] = String.format("%06d", SecureRandom().nextInt(1_000_000)).also { sonSms = it }
                JSONObject().put("oid", oid).put("msg", "Doğrulama kodu ${jp.optString("CEPTEL")} numarasına gönderildi.")
            }
            "EARSIV_PORTAL_SMSSIFRE_DOGRULA" -> {
                if (smslar[jp.optString("OID")] != jp.optString("SIFRE")) return hata("Girilen doğrulama kodu hatalı.")
                smslar.remove(jp.optString("OID"))
                val ettnler = nesneler(jp.getJSONArray("FATURALAR")).map { it.getString("ettn") }
                for (t in benim.filter { it.getString("ettn") in ettnler && it.getString("onayDurumu") != "Onaylandı" }) {
                    t.put("onayDurumu", "Onaylandı")
                        .put("belgeNumarasi", "GIB${LocalDate.now().year}${String.format("%09d", ++belgeSira)}")
                }
                "Belgeleriniz başarıyla imzalandı."
            }
            else -> return hata("Bilinmeyen komut: ${f["cmd"]}")
        }
        return JSONObject().put("data", veri)
    }

    private fun tarih(s: String) = LocalDate.parse(s, TARIH)

    private fun satir(t: JSONObject) = JSONObject().apply {
        for (a in listOf("ettn", "belgeNumarasi", "aliciVknTckn", "aliciUnvanAdSoyad", "belgeTarihi", "belgeTuru", "onayDurumu")) put(a, t.get(a))
    }

    private fun kacis(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun html(t: JSONObject): String {
        val g = t.getJSONObject("govde")
        val satirlar = nesneler(g.getJSONArray("malHizmetTable")).joinToString("") {
            "<tr><td>${kacis(it.getString("malHizmet"))}</td><td>${it.get("miktar")} ${it.getString("birim")}</td>" +
                "<td>${it.getString("birimFiyat")}</td><td>%${it.getString("kdvOrani")}</td><td>${it.getString("malHizmetTutari")}</td></tr>"
        }
        return "<html><head><meta charset=\"UTF-8\"><title>e-Arşiv Fatura</title></head><body>" +
            "<h2>e-Arşiv Fatura</h2><p>ETTN: ${t.getString("ettn")}<br>Belge No: ${t.getString("belgeNumarasi")}" +
            "<br>Tarih: ${g.getString("faturaTarihi")} ${g.getString("saat")}<br>Durum: ${t.getString("onayDurumu")}</p>" +
            "<p>SAYIN ${kacis(t.getString("aliciUnvanAdSoyad"))}<br>VKN/TCKN: ${t.getString("aliciVknTckn")}" +
            "<br>${kacis(g.optString("bulvarcaddesokak"))} ${kacis(g.optString("mahalleSemtIlce"))} ${kacis(g.optString("sehir"))}</p>" +
            "<table border=\"1\"><tr><th>Mal/Hizmet</th><th>Miktar</th><th>Birim Fiyat</th><th>KDV</th><th>Tutar</th></tr>$satirlar</table>" +
            "<p>Mal Hizmet Toplam Tutarı: ${g.getString("matrah")}<br>Hesaplanan KDV: ${g.getString("hesaplanankdv")}" +
            "<br>Ödenecek Tutar: ${g.getString("odenecekTutar")}</p><p>${kacis(g.optString("not"))}</p></body></html>"
    }

    private fun indir(f: Map<String, String>): Any {
        val k = oturumlar[f["token"]] ?: return hata("Oturum zaman aşımına uğradı, yeniden giriş yapınız.", "4")
        val t = taslaklar.firstOrNull { it.getString("ettn") == f["ettn"] && it.getString("kullanici") == k.getString("kod") }
            ?: return hata("Belge bulunamadı.")
        val b = ByteArrayOutputStream()
        ZipOutputStream(b).use { z ->
            z.putNextEntry(ZipEntry("${t.getString("ettn")}.html"))
            z.write(html(t).toByteArray(Charsets.UTF_8))
            z.closeEntry()
        }
        return b.toByteArray()
    }
}
