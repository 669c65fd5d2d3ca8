/*
 * Keeps invoice line templates as a JSON array in the app's private files directory. oku turns the
 * file into Sablon values, yaz replaces the whole file, and sifirla deletes it so that the next
 * oku returns the built-in list.
 */
package co.cyvavio.arsivfatura

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sık kesilen faturaların şablonları (ad + birim fiyat + KDV), sablonlar.json içinde tutulur.
 * Dosya okunamazsa varsayılan liste kullanılır.
 * Fiyat DAHİL fiyattır.
 */
object Sablonlar {

    /**
     * When birim is not given, it is "C62", both here and when a JSON entry has no birim key.
     */
    data class Sablon(val ad: String, val dahilFiyat: Double, val kdv: Int, val birim: String = "C62")

    private val VARSAYILAN = listOf(
        Sablon("Oto yıkama ücreti (otomobil)", 600.0, 20),
        Sablon("Oto yıkama ücreti (SUV/jeep/ticari)", 700.0, 20),
        Sablon("İç-dış detaylı temizlik", 0.0, 20),
        Sablon("Buharlı iç temizlik", 0.0, 20),
        // Otopark: birim GÜNLÜK
        Sablon("Otopark ücreti (hususi, günlük)", 250.0, 20, "DAY"),
        Sablon("Otopark ücreti (arazi/kamyonet/minibüs, günlük)", 300.0, 20, "DAY"),
        Sablon("Yediemin otopark ücreti", 0.0, 20, "DAY")
    )

    private fun dosya(c: Context) = File(c.filesDir, "sablonlar.json")

    fun oku(c: Context): List<Sablon> {
        return try {
            // Any exception falls back to the whole default list, so a single entry without ad,
            // fiyat or kdv discards every saved template.
            val arr = JSONArray(dosya(c).readText())
            (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                Sablon(o.getString("ad"), o.getDouble("fiyat"), o.getInt("kdv"), o.optString("birim", "C62"))
            }
        } catch (e: Exception) {
            VARSAYILAN
        }
    }

    fun yaz(c: Context, l: List<Sablon>) {
        val arr = JSONArray()
        // The price is stored under "fiyat", which is the key oku reads back into dahilFiyat.
        l.forEach { arr.put(JSONObject().put("ad", it.ad).put("fiyat", it.dahilFiyat).put("kdv", it.kdv).put("birim", it.birim)) }
        dosya(c).writeText(arr.toString())
    }

    fun sifirla(c: Context) {
        dosya(c).delete()
    }
}
