package co.cyvavio.arsivfatura

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VeriTest {
    private val c: Context = RuntimeEnvironment.getApplication()

    @Test fun taslakGovdesi() {
        val s = Sablonlar.oku(c)
        val h = Hesap.hesapla(listOf(
            Hesap.Satir(s[0].ad, 2.0, s[0].dahilFiyat, s[0].kdv, s[0].birim),
            Hesap.Satir(s[4].ad, 1.5, s[4].dahilFiyat, s[4].kdv, s[4].birim),
            Hesap.Satir("Cila", 1.0, 100.0, 20)))
        val g = GibGovde.kur(GibGovde.Fatura("12/12/2026", "10:00:00", "1234567890", "ÖRNEK LTD.", "", "",
            "BEŞİKTAŞ", "Cad. 1", "Beşiktaş", "", "", h, "", ""))
        val k = g.getJSONArray("malHizmetTable")
        assertEquals("2", k.getJSONObject(0).get("miktar").toString())
        assertEquals("1.5", k.getJSONObject(1).get("miktar").toString())
        assertEquals("DAY", k.getJSONObject(1).getString("birim"))
        assertEquals(listOf("500.00", "1000.00", "200.00", "20"), listOf("birimFiyat", "fiyat", "kdvTutari", "kdvOrani").map { k.getJSONObject(0).getString(it) })
        assertEquals(listOf("83.33", "16.67"), listOf("malHizmetTutari", "kdvTutari").map { k.getJSONObject(2).getString(it) })
        assertEquals(listOf("1395.83", "279.17", "1675.00"), listOf("matrah", "hesaplanankdv", "odenecekTutar").map { g.getString(it) })
        assertEquals(" ", g.getString("sehir"))
        assertEquals("Türkiye", g.getString("ulke"))
    }

    @Test fun sablonlar() {
        val l = listOf(Sablonlar.Sablon("Motor yıkama", 350.0, 20), Sablonlar.Sablon("Vale", 150.0, 10, "DAY"))
        Sablonlar.yaz(c, l)
        assertEquals(l, Sablonlar.oku(c))
        val varsayilan = Sablonlar.oku(c.also { File(it.filesDir, "sablonlar.json").writeText("[{\"ad\":1}") })
        assertEquals("Oto yıkama ücreti (otomobil)", varsayilan[0].ad)
        Sablonlar.yaz(c, l); Sablonlar.sifirla(c)
        assertEquals(varsayilan, Sablonlar.oku(c))
    }

    @Test fun gecmis() {
        Gecmis.ekle(c, JSONObject().put("ettn", "a").put("durum", "Onaylanmadı").put("belgeNo", "GIB1"))
        Gecmis.ekle(c, JSONObject().put("ettn", "b").put("durum", "Onaylanmadı"))
        Gecmis.ekle(c, JSONObject().put("ettn", "a").put("durum", "Onaylanmadı"))
        Gecmis.guncelle(c, "a", "Onaylandı", "")
        val l = Gecmis.oku(c)
        assertEquals(listOf("a", "b", "a"), l.map { it.getString("ettn") })
        assertEquals(listOf("Onaylandı", "Onaylanmadı", "Onaylandı"), l.map { it.getString("durum") })
        assertEquals("GIB1", l[2].getString("belgeNo"))
        Gecmis.temizle(c)
        assertTrue(Gecmis.oku(c).isEmpty())
    }

    @Test fun favoriler() {
        val gun = 86_400_000L
        Gecmis.ekle(c, JSONObject().put("vkn", "10000000146").put("alici", "Ayşe Nur Kaya").put("zaman", System.currentTimeMillis() - 40 * gun))
        Gecmis.ekle(c, JSONObject().put("vkn", "9876543217").put("alici", "MAVİ LOJİSTİK").put("durum", "Silindi"))
        Gecmis.ekle(c, JSONObject().put("vkn", "11111111111").put("alici", "Nihai Tüketici"))
        val tohum = Favoriler.oku(c)
        assertEquals(listOf("10000000146"), tohum.map { it.no })
        assertEquals("Ayşe Nur" to "Kaya", tohum[0].ad to tohum[0].soyad)
        repeat(2) { Favoriler.ekle(c, "1234567890", "ÖRNEK OTOMOTİV", "", "", "BEŞİKTAŞ", "", "", "İstanbul") }
        val l = Favoriler.oku(c)
        assertEquals(listOf("1234567890" to 2, "10000000146" to 1), l.map { it.no to it.adet })
        assertTrue(l[0].eslesir("ornek oto") && l[0].eslesir("1234") && l[1].eslesir("ayse"))
        assertFalse(l[0].eslesir("kaya") || l[1].eslesir("1234"))
        val gelen = JSONArray().put(JSONObject().put("anahtar", "1234567890").put("vkn", "1234567890")
            .put("unvan", "BAŞKA AD").put("adres", "Cad. 5").put("adet", 7).put("son", 1))
            .put(JSONObject().put("anahtar", "9876543217").put("vkn", "9876543217").put("unvan", "MAVİ LOJİSTİK"))
        assertEquals(1, Favoriler.birlestir(c, gelen))
        val b = Favoriler.oku(c).associateBy { it.no }
        assertEquals(listOf("ÖRNEK OTOMOTİV", "Cad. 5", "7"), b.getValue("1234567890").let { listOf(it.unvan, it.adres, it.adet.toString()) })
        assertEquals(3, b.size)
        Favoriler.birlestir(c, JSONArray((1..300).map { JSONObject().put("anahtar", "$it").put("vkn", "$it").put("son", 1) }))
        Favoriler.ekle(c, "5555555555", "YENİ ALICI", "", "", "", "", "", "")
        assertTrue(Favoriler.oku(c).any { it.no == "5555555555" })
    }

    @Test fun panelOturumu() {
        assertFalse(HanHesap.bagli(c))
        HanHesap.kaydet(c, "j1", "Ahmet", "90532***67")
        assertTrue(HanHesap.bagli(c))
        assertEquals(listOf("j1", "Ahmet", "90532***67"), listOf(HanHesap.jeton(c), HanHesap.kullanici(c), HanHesap.maske(c)))
        assertFalse(HanHesap.denetimZamani(c))
        HanHesap.sil(c)
        assertFalse(HanHesap.bagli(c))
        assertTrue(HanHesap.denetimZamani(c))
        assertEquals(listOf("905321234567"), listOf("0532 123 45 67", "532-123-4567", "0090 532 123 4567").map { HanHesap.telefonDuzelt(it) }.distinct())
    }

    @Test fun dosyaSaglayici() {
        File(DosyaSaglayici.klasor(c, "paylas"), "f.html").writeText("<p>merhaba</p>")
        val u = { kok: String, ad: String -> Uri.parse("content://${DosyaSaglayici.yetki(c)}/$kok/$ad") }
        c.contentResolver.query(u("paylas", "f.html"), null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("f.html", it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME)))
            assertEquals(14L, it.getLong(it.getColumnIndex(OpenableColumns.SIZE)))
        }
        assertEquals("<p>merhaba</p>", c.contentResolver.openInputStream(u("paylas", "f.html"))!!.use { it.readBytes().decodeToString() })
        assertEquals("text/html", c.contentResolver.getType(u("paylas", "f.html")))
        for (r in listOf({ c.contentResolver.openInputStream(u("paylas", "..")) },
                { c.contentResolver.query(u("gizli", "f.html"), null, null, null, null) },
                { c.contentResolver.openOutputStream(u("paylas", "f.html")) })) {
            try { r(); fail() } catch (e: SecurityException) {}
        }
    }
}
