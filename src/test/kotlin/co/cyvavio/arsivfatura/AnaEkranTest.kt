package co.cyvavio.arsivfatura

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import co.cyvavio.arsivfatura.stubs.GibPortal
import co.cyvavio.arsivfatura.stubs.HanPanel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnaEkranTest {
    private val gib = GibPortal().also { System.setProperty("arsivfatura.gib", it.adres) }
    private val panel = HanPanel().also { System.setProperty("arsivfatura.panel", it.adres) }
    private val a by lazy { Robolectric.buildActivity(AnaEkran::class.java).setup().get() }

    @After fun kapat() { gib.durdur(); panel.durdur() }

    private fun gorunumler(v: View = a.window.decorView): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { gorunumler(g.getChildAt(it)) } } ?: emptyList())
    private fun metin() = gorunumler().filterIsInstance<TextView>().joinToString("\n") { it.text }
    private fun tikla(m: String, sira: Int = 0) = gorunumler().filterIsInstance<Button>().filter { it.text.startsWith(m) }[sira].performClick()
    private fun yaz(ipucu: String, d: String) = gorunumler().filterIsInstance<EditText>().first { it.hint == ipucu }.setText(d)
    private fun bekle(kosul: () -> Boolean) {
        val son = System.currentTimeMillis() + 10_000
        while (!kosul()) {
            check(System.currentTimeMillis() < son) { metin() }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun gir() {
        yaz("Kullanıcı kodu", "33333301"); yaz("Şifre", "1"); tikla("Giriş")
        bekle { "Vergi dairesi: KADIKÖY" in metin() }
    }

    private fun taslakKur() {
        tikla("Fatura"); yaz("VKN / TCKN", "1234567890"); tikla("Sorgula")
        bekle { "ÖRNEK OTOMOTİV TİC. LTD. ŞTİ." in metin() }
        tikla("Oto yıkama ücreti (otomobil)"); tikla("Otopark ücreti (hususi")
        assertTrue(metin(), "Ara toplam: 708.33 TL\nKDV: 141.67 TL\nGenel toplam: 850.00 TL" in metin())
        tikla("Taslak oluştur")
        bekle { "başarıyla" in metin() }
    }

    @Test fun acilisVeGibGirisi() {
        assertEquals("Arşiv Fatura", a.title)
        assertTrue("GİB e-Arşiv oturumu" in metin())
        gir()
        assertTrue("DENİZ OTO YIKAMA LTD. ŞTİ.\nVKN/TCKN: 4567890128" in metin())
        tikla("Çıkış"); bekle { "GİB oturumu kapatıldı." in metin() }
    }

    @Test fun taslakGecmisVeFavoriler() {
        gir(); taslakKur()
        val g = Gecmis.oku(a).single()
        assertEquals(listOf("1234567890", "ÖRNEK OTOMOTİV TİC. LTD. ŞTİ.", "850.00", "Onaylanmadı"), listOf("vkn", "alici", "tutar", "durum").map { g.getString(it) })
        assertEquals("BEŞİKTAŞ", Favoriler.oku(a).single().vd)
        assertTrue("Genel toplam: 0.00 TL" in metin())
    }

    @Test fun imzaVeIndirme() {
        gir(); taslakKur()
        tikla("Liste"); tikla("Listele"); bekle { "Onaylanmadı" in metin() }
        tikla("İmzala"); bekle { "SMS kodu gönderildi." in metin() }
        yaz("SMS kodu", gib.sonSms!!); tikla("Onayla")
        bekle { "Onaylandı" in metin() }
        assertTrue(Gecmis.oku(a).single().getString("belgeNo").startsWith("GIB"))
        tikla("İndir"); bekle { shadowOf(a).peekNextStartedActivity() != null }
        val secici = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, secici.action)
        val u = secici.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(listOf(DosyaSaglayici.yetki(a), "paylas"), listOf(u.authority, u.pathSegments[0]))
        assertEquals("PK", a.contentResolver.openInputStream(u)!!.use { String(it.readBytes().copyOf(2)) })
    }

    private fun paneleBaglan() {
        tikla("Panel"); yaz("Telefon", "0532 123 45 67"); tikla("Kod gönder")
        bekle { "Kod telefonunuza gönderildi." in metin() }
        yaz("Kod", panel.sonKod!!); tikla("Bağlan")
        bekle { "3 yeni alıcı eklendi." in metin() }
    }

    @Test fun panelBaglantisiFavorileriAlir() {
        paneleBaglan()
        assertTrue(HanHesap.bagli(a))
        assertEquals(3, Favoriler.oku(a).size)
    }

    @Test fun pasaportluFavoriTaslaktaSayilir() {
        paneleBaglan(); tikla("GİB"); gir()
        tikla("Fatura"); yaz("Favorilerde ara", "U1234"); tikla("JOHN SMITH")
        tikla("Oto yıkama ücreti (otomobil)"); tikla("Taslak oluştur")
        bekle { "başarıyla" in metin() }
        val j = Favoriler.oku(a).filter { it.baslik == "JOHN SMITH" }
        assertEquals(listOf("P:U12345678" to 2), j.map { it.anahtar to it.adet })
    }

    @Test fun acilistaGecersizPanelJetonuSilinir() {
        val c = RuntimeEnvironment.getApplication()
        HanHesap.kaydet(c, "eski", "Deniz Oto Yıkama", "90532*****67")
        Kasa.hesapYaz(c, "denetim", "0")
        bekle { !HanHesap.bagli(a) }
        assertTrue("Panel oturumu sona erdi" in metin())
    }
}
