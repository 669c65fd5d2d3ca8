package co.cyvavio.arsivfatura

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

/**
 * Kalem ve başlık toplamları. Girilen birim fiyat KDV DAHİLDİR (Sablonlar gibi);
 * matrah ve KDV kuruşa yuvarlanarak içinden ayrılır, genel toplam dahil tutarların toplamıdır.
 */
object Hesap {

    data class Satir(val ad: String, val miktar: Double, val dahilFiyat: Double, val kdv: Int, val birim: String = "C62")

    data class Kalem(
        val ad: String, val miktar: Double, val birim: String, val fiyat: Double,
        val tutar: Double, val kdvOrani: Int, val kdvTutari: Double,
    )

    data class Sonuc(val kalemler: List<Kalem>, val araToplam: Double, val kdvToplam: Double, val genelToplam: Double)

    private fun kurus(d: Double): Double = BigDecimal.valueOf(d).setScale(2, RoundingMode.HALF_UP).toDouble()

    fun hesapla(satirlar: List<Satir>): Sonuc {
        val kalemler = satirlar.map { s ->
            val dahil = kurus(s.dahilFiyat * s.miktar)
            val tutar = kurus(dahil / (1 + s.kdv / 100.0))
            Kalem(s.ad, s.miktar, s.birim, if (s.miktar == 0.0) 0.0 else tutar / s.miktar, tutar, s.kdv, kurus(dahil - tutar))
        }
        val ara = kurus(kalemler.sumOf { it.tutar })
        val kdv = kurus(kalemler.sumOf { it.kdvTutari })
        return Sonuc(kalemler, ara, kdv, kurus(ara + kdv))
    }

    /** GİB'in beklediği sayı: kuruşa yuvarlı, nokta ayraçlı, gruplamasız (500.00). */
    fun gibSayi(d: Double): String = String.format(Locale.ROOT, "%.2f", kurus(d))
}
