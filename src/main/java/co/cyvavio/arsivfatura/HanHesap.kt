/*
 * Signs a user into a panel account through JSON POST calls and keeps the returned session token,
 * user name and mask through Kasa. Every network call goes through istek, which sends the body to
 * the panel address with the action name in the query string. It turns error statuses, unreadable
 * replies and I/O failures into Hata. kodIste and kodDogrula run before kaydet stores a token,
 * which jetonDogrula, favoriler and cikis then send. denetimZamani and denetimYapildi share one
 * stored timestamp.
 */
package co.cyvavio.arsivfatura

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

// Panel hesabına telefona gelen kodla bağlanır; dönen oturum anahtarı (jeton)
// Kasa üzerinden saklanır ve sonraki panel istekleri için kullanılır.
object HanHesap {

    // The setting arsivfatura.panel, when given, points the panel calls at another server.
    val UC: String get() = System.getProperty("arsivfatura.panel") ?: "https://panel.example/yonetim/api.php"

    /**
     * kod holds the HTTP status, or 0 when the server could not be reached at all.
     */
    class Hata(m: String, val kod: Int) : Exception(m)

    // ---- ağ ----
    private fun istek(islem: String, govde: JSONObject): JSONObject {
        val baglanti = (URL("$UC?a=" + URLEncoder.encode(islem, "UTF-8")).openConnection()) as HttpURLConnection
        try {
            baglanti.requestMethod = "POST"
            baglanti.connectTimeout = 15000
            baglanti.readTimeout = 20000
            baglanti.useCaches = false
            baglanti.doOutput = true
            baglanti.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            baglanti.setRequestProperty("Accept", "application/json")
            baglanti.setRequestProperty("User-Agent", "ArsivFaturaMobil/1.1 (Android)")
            val baytlar = govde.toString().toByteArray(Charsets.UTF_8)
            baglanti.outputStream.use { it.write(baytlar) }
            val kod = baglanti.responseCode
            // For statuses of 400 and up, HttpURLConnection puts the body on errorStream, and
            // reading inputStream would throw instead.
            val akis = if (kod >= 400) baglanti.errorStream else baglanti.inputStream
            // A missing stream gives empty text, which fails JSON parsing below and is reported as
            // an unexpected reply.
            val metin = akis?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            val yanit = try { JSONObject(metin) } catch (e: Exception) {
                throw Hata("Panel beklenmeyen yanıt verdi (HTTP $kod).", kod)
            }
            // The server's non-empty "hata" field becomes the message, so the user sees the
            // panel's own reason.
            if (kod >= 400) throw Hata(yanit.optString("hata").ifEmpty { "Panel isteği başarısız (HTTP $kod)." }, kod)
            return yanit
        } catch (e: IOException) {
            throw Hata("panel.example'a ulaşılamadı: ${e.message ?: e.javaClass.simpleName}. İnternet bağlantınızı kontrol edin.", 0)
        } finally {
            baglanti.disconnect()
        }
    }

    fun kodIste(telefon: String): JSONObject =
        istek("wa_kod", JSONObject().put("telefon", telefon))

    fun kodDogrula(telefon: String, kod: String, cihaz: String): JSONObject =
        istek("wa_dogrula", JSONObject().put("telefon", telefon).put("kod", kod)
            .put("istemci", "uygulama").put("cihaz", cihaz))

    fun jetonDogrula(jeton: String): JSONObject =
        istek("uyg_ben", JSONObject().put("jeton", jeton))

    fun favoriler(jeton: String): JSONArray =
        istek("uyg_favoriler", JSONObject().put("jeton", jeton)).optJSONArray("alicilar") ?: JSONArray()

    fun cikis(jeton: String) {
        // All errors are swallowed, so logging out never throws for the caller even when offline.
        try { istek("uyg_cikis", JSONObject().put("jeton", jeton)) } catch (_: Exception) {}
    }

    // ---- kalıcı oturum (Kasa üzerinden) ----
    fun jeton(c: Context): String? = Kasa.hesapOku(c, "jeton")
    fun maske(c: Context): String = Kasa.hesapOku(c, "maske") ?: ""
    fun kullanici(c: Context): String = Kasa.hesapOku(c, "kullanici") ?: ""
    /**
     * Only the token is checked; the user and mask may still be empty.
     */
    fun bagli(c: Context): Boolean = jeton(c) != null

    fun kaydet(c: Context, jeton: String, kullanici: String, maske: String) {
        Kasa.hesapYaz(c, "jeton", jeton)
        Kasa.hesapYaz(c, "kullanici", kullanici)
        Kasa.hesapYaz(c, "maske", maske)
        // Saving counts as a fresh check, so denetimZamani stays false for the next day.
        denetimYapildi(c)
    }

    fun sil(c: Context) {
        Kasa.hesapSil(c)
    }

    // Son denetimden bu yana bir günden fazla geçtiyse true döner.
    fun denetimZamani(c: Context): Boolean {
        // A missing or unparseable timestamp becomes 0, so the next denetimZamani call returns
        // true.
        val son = Kasa.hesapOku(c, "denetim")?.toLongOrNull() ?: 0L
        return System.currentTimeMillis() - son > 24L * 3600L * 1000L
    }

    fun denetimYapildi(c: Context) {
        Kasa.hesapYaz(c, "denetim", System.currentTimeMillis().toString())
    }

    /**
     * Keeps digits and adds the 90 prefix, e.g. "0532 123 45 67" gives "05321234567", which
     * matches the 11-digit rule and becomes "905321234567".
     */
    fun telefonDuzelt(s: String): String {
        var r = s.filter { it.isDigit() }
        if (r.startsWith("00")) r = r.drop(2)
        // A bare 10-digit number such as "5321234567" becomes "905321234567".
        if (r.length == 10 && r.startsWith("5")) r = "90$r"
        if (r.length == 11 && r.startsWith("05")) r = "9$r"
        return r
    }
}
