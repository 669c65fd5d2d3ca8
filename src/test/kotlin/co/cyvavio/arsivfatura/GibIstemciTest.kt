package co.cyvavio.arsivfatura

import co.cyvavio.arsivfatura.stubs.GibPortal
import java.util.zip.ZipInputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric here too, so that no test loads Android's classes outside its sandbox.
@RunWith(RobolectricTestRunner::class)
class GibIstemciTest {
    private val portal = GibPortal().also { System.setProperty("arsivfatura.gib", it.adres) }

    @After fun kapat() { portal.durdur(); System.clearProperty("arsivfatura.gib") }

    private fun girisli(ortam: String = "test") = GibIstemci(ortam).apply { giris("33333301", "1") }

    private fun fatura(tarih: String) = GibGovde.Fatura(tarih, "10:00:00", "1234567890", "ÖRNEK OTOMOTİV", "", "", "BEŞİKTAŞ",
        "Cad. 1", "Beşiktaş", "İstanbul", "", Hesap.hesapla(listOf(Hesap.Satir("Oto yıkama", 1.0, 600.0, 20))), "")

    private fun hata(islem: () -> Unit): GibHata = try { islem(); fail(); throw AssertionError() } catch (e: GibHata) { e }

    @Test fun girisVeCikis() {
        val g = girisli()
        assertFalse(hata { GibIstemci("test").giris("33333301", "2") }.oturum)
        val ikinci = hata { GibIstemci("canli").giris(" 33333301 ", "1") }
        assertTrue(ikinci.message!!.contains("GİB tek oturuma izin verir"))
        assertFalse(ikinci.oturum)
        g.cikis()
        val kapali = hata { g.kullaniciBilgisi() }
        assertEquals("GİB oturumu açık değil." to true, kapali.message to kapali.oturum)
        girisli("canli")
    }

    @Test fun mukellefVeAlici() {
        val g = girisli()
        assertEquals(GibIstemci.Mukellef("4567890128", "DENİZ OTO YIKAMA LTD. ŞTİ.", "Mehmet", "Deniz", "KADIKÖY"), g.kullaniciBilgisi())
        val a = g.aliciSorgula("10000000146")
        assertEquals(listOf("", "AYŞE", "KAYA"), listOf("unvan", "adi", "soyadi").map { a.getString(it) })
        assertFalse(hata { g.aliciSorgula("1111111111") }.oturum)
    }

    @Test fun taslakListeGosterSil() {
        val g = girisli()
        val (ilk, _) = g.taslakOlustur(fatura("10/12/2026"))
        val (ettn, metin) = g.taslakOlustur(fatura("10/12/2026"))
        assertTrue(metin.contains("başarıyla") && ettn.isNotEmpty() && ettn != ilk)
        assertEquals(listOf(ilk, ettn), g.faturalar("01/12/2026", "10/12/2026").map { it.getString("ettn") })
        assertTrue(g.faturalar("11/12/2026", "31/12/2026").isEmpty())
        val html = g.faturaHtml(ettn, false)
        assertTrue("ÖRNEK OTOMOTİV" in html && "600.00" in html)
        g.taslakSil(g.faturalar("10/12/2026", "10/12/2026").first { it.getString("ettn") == ilk }, "Hatalı tutar")
        assertEquals(listOf(ettn), g.faturalar("10/12/2026", "10/12/2026").map { it.getString("ettn") })
    }

    @Test fun smsImzaVeIndirme() {
        val g = girisli()
        val (ettn, _) = g.taslakOlustur(fatura("12/12/2026"))
        val oid = g.smsGonder(g.telefon()!!)
        hata { g.smsDogrula(if (portal.sonSms == "000000") "111111" else "000000", oid, listOf(ettn)) }
        g.smsDogrula(portal.sonSms!!, oid, listOf(ettn))
        val satir = g.faturalar("12/12/2026", "12/12/2026").single()
        assertEquals("Onaylandı", satir.getString("onayDurumu"))
        assertTrue(satir.getString("belgeNumarasi").startsWith("GIB"))
        hata { g.taslakSil(satir, "İptal") }
        val zip = g.indir(ettn, true)
        ZipInputStream(zip.inputStream()).use { z ->
            assertEquals("$ettn.html", z.nextEntry!!.name)
            assertTrue("Onaylandı" in z.readBytes().decodeToString())
        }
    }

    @Test fun sunucuHatasi() {
        val h = hata { girisli().faturaHtml("olmayan", false) }
        assertTrue(h.message!!.contains("HTTP 500"))
        assertFalse(h.oturum)
    }
}
