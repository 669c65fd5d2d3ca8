/*
 * Yerine geçen sunucu: HanHesap.UC'deki panel (telefon koduyla hesap, jeton, favori alıcılar),
 * yalnız loopback'te. Hesaplar ve favori alıcılar stubs/panel.json'dan okunur; kodlar ve
 * oturumlar bellekte tutulur. Telefona giden mesaj bir cihazdır: son kod sonKod'da okunur.
 * HanHesap buraya -Darsivfatura.panel=<adres> ayarıyla yönelir.
 */
package co.cyvavio.arsivfatura.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONObject

class HanPanel(veri: File = File("stubs/panel.json")) {
    private val kayit = JSONObject(veri.readText())
    private val hesaplar = kayit.getJSONArray("hesaplar").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        .associateBy { it.getString("telefon") }
    private val kodlar = HashMap<String, String>()        // telefon -> kod
    private val oturumlar = HashMap<String, JSONObject>() // jeton -> hesap
    @Volatile var sonKod: String? = null
        private set

    private val sunucu = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/yonetim/api.php") { x -> synchronized(this@HanPanel) { karsila(x) } }
        start()
    }
    val adres get() = "http://${sunucu.address.address.hostAddress}:${sunucu.address.port}/yonetim/api.php"

    fun durdur() = sunucu.stop(0)

    private class Red(val kod: Int, m: String) : Exception(m)

    private fun maske(t: String) = t.take(5) + "*".repeat(maxOf(0, t.length - 7)) + t.takeLast(2)

    private fun karsila(x: HttpExchange) {
        val (kod, yanit) = try {
            200 to islem(x.requestURI.rawQuery.orEmpty().substringAfter("a="), JSONObject(x.requestBody.readBytes().decodeToString()))
        } catch (e: Red) {
            e.kod to JSONObject().put("hata", e.message)
        } catch (e: Exception) {
            400 to JSONObject().put("hata", "Geçersiz istek.")
        }
        val b = yanit.toString().toByteArray(Charsets.UTF_8)
        x.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        x.sendResponseHeaders(kod, b.size.toLong())
        x.responseBody.use { it.write(b) }
    }

    private fun oturum(g: JSONObject) = oturumlar[g.optString("jeton")] ?: throw Red(401, "Oturum geçersiz ya da sona ermiş.")

    private fun islem(a: String, g: JSONObject): JSONObject = when (a) {
        "wa_kod" -> {
            val t = g.optString("telefon")
            if (t !in hesaplar) throw Red(404, "Bu numaraya kayıtlı hesap bulunamadı.")
            // The code is only kept in kodlar and exposed through sonKod, and nothing is sent to
            // the phone, unlike the panel this imitates, which delivers the code to the account's
            // phone.
            kodlar[t] = String.format("%06d", SecureRandom().nextInt(1_000_000)).also { sonKod = it }
            JSONObject().put("tamam", true).put("maske", maske(t))
        }
        "wa_dogrula" -> {
            val t = g.optString("telefon")
            if (kodlar[t] == null || kodlar[t] != g.optString("kod")) throw Red(403, "Kod hatalı ya da süresi dolmuş.")
            kodlar.remove(t)
            val jeton = UUID.randomUUID().toString().replace("-", "")
            oturumlar[jeton] = hesaplar.getValue(t)
            JSONObject().put("jeton", jeton).put("kullanici", hesaplar.getValue(t).getString("kullanici")).put("maske", maske(t))
        }
        "uyg_ben" -> oturum(g).let { JSONObject().put("kullanici", it.getString("kullanici")).put("maske", maske(it.getString("telefon"))) }
        "uyg_favoriler" -> { oturum(g); JSONObject().put("alicilar", kayit.getJSONArray("alicilar")) }
        "uyg_cikis" -> { oturum(g); oturumlar.remove(g.optString("jeton")); JSONObject().put("tamam", true) }
        else -> throw Red(404, "Bilinmeyen işlem.")
    }
}
