/*
 * Keeps an operation history as a JSON array in one file under filesDir, newest entry first. Each
 * change reads the whole file, edits the list in memory and rewrites it; writes keep only the
 * first 500 entries.
 */
package co.cyvavio.arsivfatura

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** İşlem geçmişi: filesDir altında JSON dizi olarak tutulur. */
object Gecmis {
    private fun dosya(c: Context) = File(c.filesDir, "gecmis.json")

    /**
     * A missing or unparsable file yields an empty list instead of an error.
     */
    fun oku(c: Context): MutableList<JSONObject> = try {
        val dizi = JSONArray(dosya(c).readText())
        (0 until dizi.length()).map { dizi.getJSONObject(it) }.toMutableList()
    } catch (e: Exception) { mutableListOf() }

    private fun yaz(c: Context, l: List<JSONObject>) =
        dosya(c).writeText(JSONArray(l.take(500)).toString())  // son 500 ile sınırlı

    fun ekle(c: Context, o: JSONObject) {
        val l = oku(c); l.add(0, o); yaz(c, l)
    }

    /** Aynı ETTN'li tüm kayıtları güncelle (durum + atanmış belge no). */
    fun guncelle(c: Context, ettn: String, durum: String, belgeNo: String?) {
        val l = oku(c)
        for (o in l.filter { it.optString("ettn") == ettn }) {
            o.put("durum", durum)
            // A null or empty belgeNo leaves any earlier number in place.
            if (!belgeNo.isNullOrEmpty()) o.put("belgeNo", belgeNo)
        }
        yaz(c, l)
    }

    fun temizle(c: Context) { dosya(c).delete() }
}
