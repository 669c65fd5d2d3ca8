package co.cyvavio.arsivfatura

import co.cyvavio.arsivfatura.stubs.HanPanel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HanHesapTest {
    private val c = RuntimeEnvironment.getApplication()
    private val panel = HanPanel().also { System.setProperty("arsivfatura.panel", it.adres) }
    private val telefon = HanHesap.telefonDuzelt("0532 123 45 67")

    @After fun kapat() { panel.durdur(); System.clearProperty("arsivfatura.panel") }

    private fun hataKodu(islem: () -> Unit): Int = try { islem(); -1 } catch (e: HanHesap.Hata) { e.kod }

    private fun baglan(): String {
        HanHesap.kodIste(telefon)
        val y = HanHesap.kodDogrula(telefon, panel.sonKod!!, "Robolectric")
        HanHesap.kaydet(c, y.getString("jeton"), y.getString("kullanici"), y.getString("maske"))
        return y.getString("jeton")
    }

    @Test fun kodlaBaglanma() {
        HanHesap.kodIste(telefon)
        assertEquals(403, hataKodu { HanHesap.kodDogrula(telefon, "yanlış", "Robolectric") })
        assertFalse(HanHesap.bagli(c))
        baglan()
        assertTrue(HanHesap.bagli(c))
        assertEquals("Deniz Oto Yıkama" to "90532*****67", HanHesap.kullanici(c) to HanHesap.maske(c))
        assertEquals(404, hataKodu { HanHesap.kodIste("905550000000") })
    }

    @Test fun jetonDenetimi() {
        val j = baglan()
        assertEquals("Deniz Oto Yıkama", HanHesap.jetonDogrula(j).getString("kullanici"))
        HanHesap.cikis(j)
        HanHesap.sil(c)
        assertEquals(401, hataKodu { HanHesap.jetonDogrula(j) })
    }

    @Test fun favorileriAl() {
        val j = baglan()
        assertEquals(3, Favoriler.birlestir(c, HanHesap.favoriler(j)))
        assertEquals(listOf("1234567890", "10000000146", "P:U12345678"), Favoriler.oku(c).map { it.anahtar })
        assertEquals("BEŞİKTAŞ", Favoriler.oku(c)[0].vd)
        assertEquals(0, Favoriler.birlestir(c, HanHesap.favoriler(j)))
    }
}
