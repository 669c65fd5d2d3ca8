/*
 * Wraps the e-Arşiv portal's HTTP endpoints in a client that holds session state. giris must store
 * a token before komut-based calls or indir can work. Every request goes through http, which sends
 * the stored cookies and writes each Set-Cookie back into cerez, so cookies persist until cikis
 * clears them. Most public methods call komut, which maps a short name to a dispatch command and
 * page name, posts the JSON payload as form data through json, and turns an error field into a
 * GibHata built by hata. The SMS methods first preload page definitions with sayfaYukle.
 */
package co.cyvavio.arsivfatura

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

import org.json.JSONObject

/**
 * GİB e-Arşiv portalıyla oturum ve istek yürütücü.
 *
 * Portalın döndürdüğü çerezleri saklayıp sonraki isteklere ekler ve her
 * isteğe taban adrese göre bir Referer başlığı koyar.
 */
class GibIstemci(val ortam: String) {

    /**
     * Only "canli" and "test" are accepted. Any other value throws while the object is being
     * built, so a client never exists without a base address. The setting arsivfatura.gib, when
     * given, points both at another server (the stub portal on this machine).
     */
    private val taban: String = when (ortam) {
        "canli" -> "https://earsivportal.efatura.gov.tr"
        "test" -> "https://earsivportaltest.efatura.gov.tr"
        else -> throw IllegalArgumentException("bilinmeyen ortam")
    }.let { System.getProperty("arsivfatura.gib") ?: it }

    /**
     * Maps cookie name to value. Re-putting an existing name overwrites its value but keeps its
     * first position, so the Cookie header keeps the order in which names were first seen.
     */
    private val cerez = LinkedHashMap<String, String>()
    /**
     * Set only by a successful giris and cleared by cikis. While it is null, komut and indir
     * throw, and sayfaYukle and cikis return without doing anything.
     */
    var token: String? = null
        private set
    /**
     * Holds the trimmed user code from the last successful giris and is sent as userid by
     * sayfaYukle. cikis does not reset it.
     */
    var kullanici: String = ""
        private set

    /**
     * Sends one request and returns the raw body. Redirects are not followed, so a 3xx returns its
     * own body. Bodies for 400-499 are read from the error stream and returned without throwing,
     * which leaves parsing to the callers. Only a status of 500 or above, a status of 0, or an
     * IOException becomes a GibHata with false. Cookies are stored before the status check, so a
     * failing reply can still change cerez.
     */
    private fun http(yontem: String, yol: String, govde: String?, referer: String): ByteArray {
        val baglanti = (URL(taban + yol).openConnection() as HttpURLConnection)
        try {
            baglanti.requestMethod = yontem
            baglanti.connectTimeout = 15_000
            baglanti.readTimeout = 60_000
            baglanti.instanceFollowRedirects = false
            baglanti.useCaches = false
            baglanti.setRequestProperty("User-Agent", UA)
            baglanti.setRequestProperty("Accept", "*/*")
            baglanti.setRequestProperty("Accept-Language", "tr,en-US;q=0.9,en;q=0.8")
            baglanti.setRequestProperty("Cache-Control", "no-cache")
            baglanti.setRequestProperty("Pragma", "no-cache")
            // The referer argument is a path, so "/login.jsp" becomes the base address followed by
            // /login.jsp.
            baglanti.setRequestProperty("Referer", taban + referer)
            if (cerez.isNotEmpty()) {
                baglanti.setRequestProperty(
                    "Cookie",
                    cerez.entries.joinToString("; ") { "${it.key}=${it.value}" }
                )
            }
            // A null body, as in indir's GET, sends no Content-Type and opens no output stream.
            // Any non-null body, even an empty one, is written as form data.
            if (govde != null) {
                baglanti.doOutput = true
                baglanti.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                baglanti.outputStream.use { it.write(govde.toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode sends the request and waits for the status.
            val kod = baglanti.responseCode
            // Keeps only the leading name=value of each header and ignores attributes after the
            // first ';'. For example, "sid=abc; Path=/" stores sid -> abc.
            baglanti.headerFields["Set-Cookie"]?.forEach { baslik ->
                val eslesme = Regex("^\\s*([^=;\\s]+)=([^;]*)").find(baslik)
                if (eslesme != null) cerez[eslesme.groupValues[1]] = eslesme.groupValues[2]
            }
            // Either stream can be null, and in that case an empty array is returned instead.
            val yanit = (if (kod >= 400) baglanti.errorStream else baglanti.inputStream)
                ?.use { it.readBytes() } ?: ByteArray(0)
            if (kod >= 500 || kod == 0) {
                throw GibHata("GİB'e ulaşılamadı (HTTP $kod).", false)
            }
            return yanit
        } catch (e: java.io.IOException) {
            throw GibHata(
                "GİB'e ulaşılamadı: ${e.message ?: e.javaClass.simpleName}. " +
                    "İnternet bağlantınızı kontrol edin.",
                false
            )
        } finally {
            // Runs on every path, including the throws above.
            baglanti.disconnect()
        }
    }

    /**
     * Parses the reply as a JSON object. When the reply is not JSON, such as an HTML page, tags
     * become spaces, whitespace runs collapse, and at most the first 200 characters go into the
     * error message.
     */
    private fun json(yol: String, govde: String, referer: String): JSONObject {
        val ham = http("POST", yol, govde, referer).toString(Charsets.UTF_8)
        try {
            return JSONObject(ham)
        } catch (e: Exception) {
            val metin = ham.replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim().take(200)
            throw GibHata("GİB beklenmeyen yanıt: $metin", false)
        }
    }

    /**
     * Each messages entry is either an object, whose text field is used, or a plain value turned
     * into a string. Blank texts are dropped and the rest are joined with spaces. The flag becomes
     * true if any entry is an object with type "4" or any text contains "oturum", ignoring case.
     * With no usable text, a generic message is used.
     */
    private fun hata(json: JSONObject): GibHata {
        val mesajlar = mutableListOf<String>()
        var oturum = false
        json.optJSONArray("messages")?.let { dizi ->
            for (i in 0 until dizi.length()) {
                val item = dizi.opt(i)
                val metin = when (item) {
                    is JSONObject -> item.optString("text")
                    else -> item?.toString() ?: ""
                }.trim()
                if (metin.isNotEmpty()) mesajlar += metin
                if ((item is JSONObject && item.optString("type") == "4") || metin.contains("oturum", true)) {
                    oturum = true
                }
            }
        }
        return GibHata(mesajlar.joinToString(" ").ifEmpty { "GİB isteği başarısız oldu." }, oturum)
    }

    /**
     * A name missing from KOMUT makes getValue throw NoSuchElementException. A null veri is sent
     * as an empty object.
     */
    private fun komut(ad: String, veri: Any? = null): JSONObject {
        val token = this.token ?: throw GibHata("GİB oturumu açık değil.", true)
        val (cmd, sayfa) = KOMUT.getValue(ad)
        // Any '\/' escape in the serialized JSON is turned back into a plain slash before jp is
        // URL-encoded.
        val jp = (veri?.toString() ?: "{}").replace("\\/", "/")
        val yanit = json(
            "/earsiv-services/dispatch",
            "cmd=${cmd}&callid=${UUID.randomUUID()}&pageName=${sayfa}&token=${enc(token)}&jp=${enc(jp)}",
            "/login.jsp"
        )
        // A reply fails only if error is present, non-null, not Boolean false, and its string form
        // is not "", "false" or "0". For example, error true or "1" throws, while error 0 or
        // "false" passes.
        if (yanit.has("error") && !yanit.isNull("error") &&
            yanit.opt("error") != false && yanit.opt("error").toString() !in listOf("", "false", "0")
        ) {
            throw hata(yanit)
        }
        return yanit
    }

    /**
     * Sends the page name bf together with the already loaded pages in yuklenen. The reply is
     * discarded, and any exception, including a GibHata from http, is ignored.
     */
    private fun sayfaYukle(bf: String, yuklenen: List<String>) {
        val token = this.token ?: return
        val servis = JSONObject()
            .put("userid", kullanici)
            .put("bfnames", org.json.JSONArray(listOf(bf)))
            .put("loadedList", org.json.JSONArray(yuklenen))
            .put("params", JSONObject())
            .put("resourceBundleLang", "tr")
        val jp = servis.toString().replace("\\/", "/")
        try {
            json(
                "/earsiv-services/dispatch",
                "cmd=SIDE.GET_EAGER_BF_DEFS&callid=${UUID.randomUUID()}&pageName=undefined" +
                    "&token=${enc(token)}&jp=${enc(jp)}&pm=arsiv_portal",
                "/login.jsp"
            )
        } catch (e: Exception) {
            // atlanabilir; başarısızlık zincirin geri kalanını bozmaz
        }
    }

    /** Portala oturum açar. Tek oturum kısıtına takılırsa açık oturumun kapatılmasını öneren mesajla hata fırlatır. */
    fun giris(kod: String, sifre: String) {
        // The same encoded password is sent as both sifre and sifre2.
        val sifreAlani = enc(sifre)
        // The live environment uses anologin, and every other environment uses login.
        val assoscmd = if (ortam == "canli") "anologin" else "login"
        val yanit = json(
            "/earsiv-services/assos-login",
            "assoscmd=$assoscmd&rtype=json&userid=${enc(kod.trim())}" +
                "&sifre=${sifreAlani}&sifre2=${sifreAlani}&parola=1&",
            "/intragiris.html"
        )
        // Success is judged only by a non-empty token field, not by an error field. The error
        // built from a failed reply loses its flag, because false is passed on.
        val jeton = yanit.optString("token")
        if (jeton.isEmpty()) {
            val h = hata(yanit)
            // The hint is appended only when the message contains "birden fazla", ignoring case.
            val oturumHinti = if (h.message?.contains("birden fazla", true) == true) {
                " (GİB tek oturuma izin verir: portal, Dijital Vergi Dairesi ya da başka bir " +
                    "cihazdaki oturumu 'Güvenli Çıkış' ile kapatın.)"
            } else ""
            throw GibHata((h.message ?: "Giriş başarısız.") + oturumHinti, false)
        }
        // Both fields change only after a token has arrived, so a failed login leaves the previous
        // session untouched.
        token = jeton
        kullanici = kod.trim()
    }

    /**
     * The logout reply is not parsed and any failure is ignored, so the token and all cookies are
     * cleared either way.
     */
    fun cikis() {
        val token = this.token ?: return
        try {
            http(
                "POST", "/earsiv-services/assos-login",
                "assoscmd=logout&rtype=json&token=${enc(token)}&", "/intragiris.html"
            )
        } catch (e: Exception) {
            // oturum kapanmasa da istemci tarafı temizlenir
        }
        this.token = null
        cerez.clear()
    }

    /**
     * Missing fields arrive as empty strings, because optString returns "" for absent keys.
     */
    data class Mukellef(
        val vkn: String,
        val unvan: String,
        val ad: String,
        val soyad: String,
        val vergiDairesi: String
    )

    fun kullaniciBilgisi(): Mukellef {
        /**
         * A reply without data yields a Mukellef made entirely of empty strings.
         */
        val data = komut("kullanici").optJSONObject("data") ?: JSONObject()
        return Mukellef(
            vkn = data.optString("vknTckn"),
            unvan = data.optString("unvan"),
            ad = data.optString("ad"),
            soyad = data.optString("soyad"),
            vergiDairesi = data.optString("vergiDairesi")
        )
    }

    /** Alıcıyı vergi ya da TC kimlik numarasıyla sorgular. */
    fun aliciSorgula(no: String): JSONObject =
        komut("aliciSorgula", JSONObject().put("vknTcknn", no)).optJSONObject("data") ?: JSONObject()

    /**
     * bas and bit are passed through unchanged, and hangiTip is always sent as the same fixed
     * value. A missing data array gives an empty list, and entries that are not objects are
     * skipped.
     */
    fun faturalar(bas: String, bit: String): List<JSONObject> {
        val data = komut(
            "faturalar",
            JSONObject().put("baslangic", bas).put("bitis", bit)
                .put("hangiTip", "5000/30000").put("table", org.json.JSONArray())
        ).optJSONArray("data") ?: return emptyList()
        val sonuc = mutableListOf<JSONObject>()
        for (i in 0 until data.length()) data.optJSONObject(i)?.let { sonuc += it }
        return sonuc
    }

    /**
     * Taslak kaydeder. Dönen çift: (ETTN, GİB metni); ETTN bulunamazsa boştur.
     */
    fun taslakOlustur(f: GibGovde.Fatura): Pair<String, String> {
        // ETTNs already listed for that date are captured first, so a new draft can be told apart
        // afterwards. If that listing fails, no draft can be told apart and the ETTN stays empty.
        val once = try {
            // Holds the ETTNs listed before creation, or null if that listing threw.
            faturalar(f.tarih, f.tarih).map { it.optString("ettn") }.toSet()
        } catch (e: Exception) {
            null
        }
        // Success is a case-insensitive search for "başarıyla" in the data text. Any other text,
        // including an empty reply, throws with that text or a default message.
        val anlik = komut("taslakOlustur", GibGovde.kur(f)).opt("data")?.toString() ?: ""
        if (!anlik.contains("başarıyla", true)) {
            throw GibHata(anlik.ifEmpty { "GİB taslağı oluşturmadı." })
        }
        if (once == null) return "" to anlik
        // Oluşturmadan önce listede olmayan ve alıcısı aynı olan taslak yeni kayıt sayılır.
        var ettn = ""
        try {
            // If several new drafts for the same vkn appear, the last one in listing order is
            // returned.
            for (z in faturalar(f.tarih, f.tarih)) {
                val id = z.optString("ettn")
                if (id.isNotEmpty() && id !in once && z.optString("aliciVknTckn") == f.vkn) {
                    ettn = id
                }
            }
        } catch (e: Exception) {
            // ETTN bulunamazsa boş döner
        }
        return ettn to anlik
    }

    /** Faturanın HTML görünümünü getirir. */
    fun faturaHtml(ettn: String, onayli: Boolean): String =
        komut(
            "faturaHtml",
            JSONObject().put("ettn", ettn)
                .put("onayDurumu", if (onayli) "Onaylandı" else "Onaylanmadı")
        ).opt("data")?.toString() ?: ""

    /** Taslağı verilen gerekçeyle siler. */
    fun taslakSil(fatura: JSONObject, neden: String): String =
        komut(
            "taslakSil",
            JSONObject().put("silinecekler", org.json.JSONArray().put(fatura))
                .put("aciklama", neden)
        ).opt("data")?.toString() ?: ""

    /**
     * Returns null when data is missing or its telefon field is empty.
     */
    fun telefon(): String? {
        val data = komut("telefon").optJSONObject("data") ?: return null
        return data.optString("telefon").takeIf { it.isNotEmpty() }
    }

    /** SMS onay kodu ister; dönen değer doğrulama çağrısında gerekecek oid. */
    fun smsGonder(tel: String): String {
        // Komuttan önce SMS onay sayfasının tanımları yüklenir.
        sayfaYukle(
            "portal.RG_SMSONAY",
            listOf("portal.TEST_WELCOME", "portal.MAINTREEMENU", "portal.RG_BASITTASLAKLAR")
        )
        // KCEPTEL is always false and TIP is always empty.
        val yanit = komut("smsGonder", JSONObject().put("CEPTEL", tel).put("KCEPTEL", false).put("TIP", ""))
        // Prefers a non-empty data.oid and falls back to a top-level oid. When neither exists, the
        // result is an empty string.
        return yanit.optJSONObject("data")?.optString("oid")?.takeIf { it.isNotEmpty() }
            ?: yanit.optString("oid")
    }

    /** Girilen kodu oid ile birlikte doğrular; GİB'in yanıt metnini döner. */
    fun smsDogrula(kod: String, oid: String, ettnler: List<String>): String {
        // Runs the same preload as smsGonder again before verifying.
        sayfaYukle(
            "portal.RG_SMSONAY",
            listOf("portal.TEST_WELCOME", "portal.MAINTREEMENU", "portal.RG_BASITTASLAKLAR")
        )
        // Each ETTN becomes an object of the form {"ettn": id}. OPR is always sent as 1.
        val liste = org.json.JSONArray().apply { ettnler.forEach { put(JSONObject().put("ettn", it)) } }
        return komut(
            "smsDogrula",
            JSONObject().put("SIFRE", kod).put("OID", oid).put("OPR", 1).put("FATURALAR", liste)
        ).opt("data")?.toString() ?: ""
    }

    /** Belgeyi ZIP olarak indirir. */
    fun indir(ettn: String, onayli: Boolean): ByteArray {
        // Calls http directly, so the reply skips the JSON parsing and the error-field check. All
        // parameters travel in the query string.
        val token = this.token ?: throw GibHata("GİB oturumu açık değil.", true)
        val yol = "/earsiv-services/download?token=${enc(token)}&ettn=${enc(ettn)}" +
            "&belgeTip=FATURA&onayDurumu=${enc(if (onayli) "Onaylandı" else "Onaylanmadı")}" +
            "&cmd=downloadResource&"
        // A 4xx body or a JSON error reply reaches the signature check below and fails there.
        val yanit = http("GET", yol, null, "/login.jsp")
        // Gerçek ZIP "PK" imzasıyla başlar.
        return if (yanit.size >= 2 && yanit[0] == 0x50.toByte() && yanit[1] == 0x4B.toByte()) yanit
        else throw GibHata("GİB ZIP yerine başka içerik döndürdü.", false)
    }

    /**
     * URLEncoder turns spaces into '+', and those become %20. A literal '+' in the input was
     * already encoded as %2B, so the replace does not touch it.
     */
    private fun enc(s: String): String =
        URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /**
     * Each name passed to komut must be a key of KOMUT, whose pair supplies the cmd and pageName
     * form fields.
     */
    companion object {
        // Sent as the User-Agent header on every request.
        private const val UA = "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/126.0 Mobile Safari/537.36"

        // Holds the same two addresses as taban's defaults, but unlike taban it ignores the
        // arsivfatura.gib setting.
        val ADRES = mapOf(
            "canli" to "https://earsivportal.efatura.gov.tr",
            "test" to "https://earsivportaltest.efatura.gov.tr"
        )

        // Komut adı -> (GİB komutu, sayfa adı)
        private val KOMUT: Map<String, Pair<String, String>> = mapOf(
            "taslakOlustur" to ("EARSIV_PORTAL_FATURA_OLUSTUR" to "RG_BASITFATURA"),
            "faturalar" to ("EARSIV_PORTAL_TASLAKLARI_GETIR" to "RG_BASITTASLAKLAR"),
            "faturaHtml" to ("EARSIV_PORTAL_FATURA_GOSTER" to "RG_BASITTASLAKLAR"),
            "taslakSil" to ("EARSIV_PORTAL_FATURA_SIL" to "RG_BASITTASLAKLAR"),
            "aliciSorgula" to ("SICIL_VEYA_MERNISTEN_BILGILERI_GETIR" to "RG_BASITFATURA"),
            "smsGonder" to ("EARSIV_PORTAL_SMSSIFRE_GONDER" to "RG_SMSONAY"),
            "smsDogrula" to ("EARSIV_PORTAL_SMSSIFRE_DOGRULA" to "RG_SMSONAY"),
            "telefon" to ("EARSIV_PORTAL_TELEFONNO_SORGULA" to "RG_BASITTASLAKLAR"),
            "kullanici" to ("EARSIV_PORTAL_KULLANICI_BILGILERI_GETIR" to "RG_KULLANICI")
        )
    }
}
