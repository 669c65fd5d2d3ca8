/*
 * Keeps a private JSON file of recurring buyers, each keyed by tax number or, for the shared
 * "2222222222" number, by passport or folded name, together with a use count and first and last
 * use times. Each public call reads the whole file through ham, changes the list in memory and
 * rewrites it through yaz, which keeps only the 300 most recent. oku first runs the one-time
 * seeding from Gecmis and then ranks by puan. ekle records one use, birlestir merges an imported
 * array, and temizle deletes the file.
 */
package co.cyvavio.arsivfatura

import android.content.Context
import java.io.File
import kotlin.math.max
import kotlin.math.pow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Favori alıcılar. Her alıcı adet sayacıyla saklanır; seçim listesi
 * puan = sıklık × güncellik ile sıralanır; arama VKN, isim ve pasaporta
 * göre çalışır.
 *
 * Fiş geçmişinden ayrı bir dosyada tutulur.
 */
object Favoriler {

    data class Alici(
        val anahtar: String,
        val no: String,
        val unvan: String,
        val ad: String,
        val soyad: String,
        val vd: String,
        val adres: String,
        val ilce: String,
        val il: String,
        val ulke: String,
        val pasaport: String,
        val adet: Int,
        val ilk: Long,
        val son: Long,
    ) {
        /**
         * Falls back twice: unvan, then trimmed "ad soyad", then the number; with an empty unvan,
         * ad "Ali" and an empty soyad it gives "Ali".
         */
        val baslik: String get() = unvan.ifEmpty { "$ad $soyad".trim() }.ifEmpty { no }
        /**
         * Whole days since the last use, truncated toward zero; a last use 47 hours ago gives 1.
         */
        val sonGun: Int get() = ((System.currentTimeMillis() - son) / 86_400_000L).toInt()
        val yabanci: Boolean get() = no == "2222222222"

        /** Sıklık, güncellikle yarılanır (30 gün); ayrıca son 7 günün tazeliği az bir bonus verir. */
        fun puan(simdi: Long = System.currentTimeMillis()): Double {
            // Clamped at zero so a future son cannot push the decay factor above 1.
            val gun = max(0.0, (simdi - son) / 86_400_000.0)
            // Example: adet 4 used 30 days ago gives 4 × 0.5 = 2.0 with no bonus; used 3 days ago
            // it gives about 3.73 + 1 = 4.73.
            return adet * 0.5.pow(gun / 30.0) + if (gun <= 7) 1.0 else 0.0
        }

        fun eslesir(q: String): Boolean {
            val s = Ayristirici.katla(q.trim())
            // A blank query matches every entry, so an empty search box lists all buyers.
            if (s.isEmpty()) return true
            // Names are compared folded on both sides, but no and pasaport are only prefix-matched
            // against the folded query.
            return Ayristirici.katla(baslik).contains(s) ||
                Ayristirici.katla("$ad $soyad").contains(s) ||
                no.startsWith(s) ||
                pasaport.startsWith(s)
        }
    }

    private fun dosya(c: Context) = File(c.filesDir, "favoriler.json")

    private fun json(a: Alici) = JSONObject()
        .put("anahtar", a.anahtar).put("no", a.no).put("unvan", a.unvan)
        .put("ad", a.ad).put("soyad", a.soyad).put("vd", a.vd)
        .put("adres", a.adres).put("ilce", a.ilce).put("il", a.il)
        .put("ulke", a.ulke).put("pasaport", a.pasaport)
        .put("adet", a.adet).put("ilk", a.ilk).put("son", a.son)

    /**
     * Missing fields read as empty strings, a missing adet as 1 and a missing ulke as "Türkiye".
     */
    private fun alici(o: JSONObject) = Alici(
        o.optString("anahtar"), o.optString("no"), o.optString("unvan"),
        o.optString("ad"), o.optString("soyad"), o.optString("vd"),
        o.optString("adres"), o.optString("ilce"), o.optString("il"),
        o.optString("ulke").ifEmpty { "Türkiye" }, o.optString("pasaport"),
        o.optInt("adet", 1), o.optLong("ilk"), o.optLong("son"),
    )

    /**
     * A missing or unparsable file yields an empty list instead of an error, and rows without
     * anahtar are dropped.
     */
    private fun ham(c: Context): MutableList<Alici> {
        return try {
            val a = JSONArray(dosya(c).readText())
            (0 until a.length()).map { alici(a.getJSONObject(it)) }
                .filter { it.anahtar.isNotEmpty() }.toMutableList()
        } catch (_: Exception) {
            mutableListOf()
        }
    }

    private fun yaz(c: Context, l: List<Alici>) {
        // Only the 300 most recently used entries are written; older ones are dropped from the
        // file for good.
        dosya(c).writeText(JSONArray(l.sortedByDescending { it.son }.take(300).map { json(it) }).toString())
    }

    fun oku(c: Context): List<Alici> {
        tohumla(c)
        // Ties in puan are broken by the more recent last use.
        return ham(c).sortedWith(compareByDescending<Alici> { it.puan() }.thenByDescending { it.son })
    }

    fun ekle(
        c: Context, no: String, unvan: String, ad: String, soyad: String,
        vd: String, adres: String, ilce: String, il: String,
        ulke: String = "Türkiye", pasaport: String = "",
    ) {
        // Entries under the shared foreign number are told apart by passport, or by folded full
        // name when no passport is given.
        val anahtar = if (no == "2222222222")
            "P:${pasaport.ifEmpty { Ayristirici.katla("$ad $soyad") }}" else no
        // No record is stored for an empty key or for the number "11111111111".
        if (anahtar.isEmpty() || no == "11111111111") return
        val l = ham(c)
        val simdi = System.currentTimeMillis()
        val idx = l.indexOfFirst { it.anahtar == anahtar }
        if (idx >= 0) {
            val o = l[idx]
            // Non-empty incoming fields overwrite the stored ones, while empty ones keep the old
            // values; ilk is left untouched.
            l[idx] = o.copy(
                no = no,
                unvan = unvan.ifEmpty { o.unvan },
                ad = ad.ifEmpty { o.ad },
                soyad = soyad.ifEmpty { o.soyad },
                vd = vd.ifEmpty { o.vd },
                adres = adres.ifEmpty { o.adres },
                ilce = ilce.ifEmpty { o.ilce },
                il = il.ifEmpty { o.il },
                ulke = ulke.ifEmpty { o.ulke },
                pasaport = pasaport.ifEmpty { o.pasaport },
                adet = o.adet + 1, son = simdi,
            )
        } else {
            // A new buyer starts with count 1 and both timestamps set to now.
            l.add(
                Alici(
                    anahtar, no, unvan, ad, soyad, vd, adres, ilce, il,
                    ulke.ifEmpty { "Türkiye" }, pasaport, 1, simdi, simdi,
                ),
            )
        }
        yaz(c, l)
    }

    /** İlk açılışta (geçmişe göre) bir kez kurulur; kalıcıdır, geçmiş silinse de kalır. */
    private fun tohumla(c: Context) {
        val pref = c.getSharedPreferences("durum", Context.MODE_PRIVATE)
        // Once this flag is set, seeding never runs again, even after temizle deletes the file.
        if (pref.getBoolean("favori_tohum", false)) return
        // An existing file is never overwritten, but the flag below is still set.
        if (!dosya(c).exists()) {
            val l = mutableListOf<Alici>()
            for (o in Gecmis.oku(c).reversed()) {
                val vkn = o.optString("vkn")
                val aliciAdi = o.optString("alici").trim()
                val zaman = o.optLong("zaman", System.currentTimeMillis())
                // Rows without a number, with "11111111111" or marked "Silindi" add nothing.
                if (vkn.isEmpty() || vkn == "11111111111") continue
                if (o.optString("durum") == "Silindi") continue
                // Foreign buyers share one number, so they are keyed by folded name as in ekle.
                val anahtar = if (vkn == "2222222222") "P:${Ayristirici.katla(aliciAdi)}" else vkn
                val idx = l.indexOfFirst { it.anahtar == anahtar }
                if (idx >= 0) {
                    val d = l[idx]
                    // A repeated buyer only gains a count and the later timestamp; ilk keeps the
                    // first row seen.
                    l[idx] = d.copy(adet = d.adet + 1, son = max(d.son, zaman))
                } else {
                    // For 11-digit numbers the name is split on whitespace: "Ayşe Nur Kaya" gives
                    // ad "Ayşe Nur" and soyad "Kaya". Other numbers keep the whole name as unvan.
                    val tc = vkn.length == 11
                    val p = aliciAdi.split(Regex("\\s+"))
                    l.add(
                        Alici(
                            anahtar, vkn,
                            unvan = if (tc) "" else aliciAdi,
                            ad = if (tc) p.dropLast(1).joinToString(" ") else "",
                            soyad = if (tc) p.last() else "",
                            vd = "", adres = "", ilce = "", il = "",
                            ulke = "Türkiye", pasaport = "",
                            adet = 1, ilk = zaman, son = zaman,
                        ),
                    )
                }
            }
            // With no usable rows, no file is created.
            if (l.isNotEmpty()) yaz(c, l)
        }
        pref.edit().putBoolean("favori_tohum", true).apply()
    }

    /**
     * Dışarıdan gelen alıcıları mevcutlarla birleştirir. [ilk]/[son] saniye
     * olarak gelir; boş alanlar gelenle doldurulur, adet için en büyük değer
     * alınır. Eklenen yeni kişi sayısını döner.
     */
    fun birlestir(c: Context, gelen: JSONArray): Int {
        val l = ham(c)
        var yeni = 0
        for (i in 0 until gelen.length()) {
            val o = gelen.optJSONObject(i) ?: continue
            // The input uses the keys "vkn" and "vergi_dairesi" rather than the file's "no" and
            // "vd".
            val a = Alici(
                o.optString("anahtar"), o.optString("vkn"),
                o.optString("unvan"), o.optString("ad"), o.optString("soyad"),
                o.optString("vergi_dairesi"), o.optString("adres"), o.optString("ilce"),
                o.optString("il"), o.optString("ulke").ifEmpty { "Türkiye" },
                o.optString("pasaport"), o.optInt("adet", 1),
                o.optLong("ilk") * 1000L, o.optLong("son") * 1000L,
            )
            // Elements that are not objects or have no anahtar are skipped.
            if (a.anahtar.isEmpty()) continue
            val idx = l.indexOfFirst { it.anahtar == a.anahtar }
            if (idx < 0) {
                l.add(a)
                yeni++
            } else {
                val d = l[idx]
                // Unlike ekle, stored values win here, and no and ulke are never taken from the
                // input.
                l[idx] = d.copy(
                    unvan = d.unvan.ifEmpty { a.unvan },
                    ad = d.ad.ifEmpty { a.ad },
                    soyad = d.soyad.ifEmpty { a.soyad },
                    vd = d.vd.ifEmpty { a.vd },
                    adres = d.adres.ifEmpty { a.adres },
                    ilce = d.ilce.ifEmpty { a.ilce },
                    il = d.il.ifEmpty { a.il },
                    pasaport = d.pasaport.ifEmpty { a.pasaport },
                    adet = max(d.adet, a.adet),
                    ilk = minOf(d.ilk, a.ilk).takeIf { it > 0 } ?: d.ilk,
                    son = max(d.son, a.son),
                )
            }
        }
        // The file is always rewritten and cut to 300 entries, so new buyers that are counted in
        // the return value can still be dropped if they are older than the rest.
        yaz(c, l)
        return yeni
    }

    fun temizle(c: Context) {
        dosya(c).delete()
    }
}
