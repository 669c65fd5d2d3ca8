/*
 * Builds the JSON body for the GIB "formats" request from a Fatura whose item lines and totals
 * arrive already computed in Hesap.Sonuc. kur turns each entry of hesap.kalemler into one
 * malHizmetTable row, then fills the header from the Fatura fields and the Sonuc totals, with
 * fixed values everything else. kur does no arithmetic of its own, so the amounts in the output
 * are exactly those in the Sonuc, formatted by Hesap.gibSayi.
 */
package co.cyvavio.arsivfatura

import org.json.JSONArray
import org.json.JSONObject

/**
 * GIB "formats" JSON govdesini kurar.
 *
 * Sabit/varsayilan degerler:
 *  - dovzTLkur 0, faturaTipi SATIS, hangiTip 5000/30000, ulke bos->Türkiye,
 *    sehir bos->" ", okcSeriNo "", siparisNumarasi/fisNo vb. "",
 *    bos vergi/iskonto/KDV tutarlari "0".
 *  - fisSaati/fisTipi yalniz bosluk.
 */
object GibGovde {

    /**
     * Input for kur: the buyer's identity and address, the invoice date and time as strings passed
     * through unchanged, and the computed lines and totals; an empty ulke is also replaced by
     * "Türkiye" in kur, not only when the argument is omitted.
     */
    data class Fatura(
        val tarih: String,
        val saat: String,
        val vkn: String,
        val unvan: String,
        val ad: String,
        val soyad: String,
        val vergiDairesi: String,
        val adres: String,
        val ilce: String,         // mahalleSemtIlce
        val il: String,           // sehir
        val eposta: String,
        val hesap: Hesap.Sonuc,   // kalemler ve baslik toplamlari
        val not: String,
        val ulke: String = "Türkiye",
    )

    /**
     * Returns a new JSONObject on each call and does not change f.
     */
    fun kur(f: Fatura): JSONObject {
        val h = f.hesap
        val kalemler = JSONArray()
        /**
         * Rows keep the order of h.kalemler; an empty list gives an empty malHizmetTable, while
         * the header totals still come from h.
         */
        for (k in h.kalemler) {
            // miktar is written as a whole number when it has no fractional part, so 3.0 is sent
            // as 3 and 2.5 stays 2.5; fiyat and malHizmetTutari both take k.tutar, and discount
            // and extra-tax fields are fixed at zero.
            kalemler.put(
                JSONObject()
                    .put("malHizmet", k.ad)
                    .put("miktar", if (k.miktar == Math.floor(k.miktar)) k.miktar.toLong() else k.miktar)   // tam sayiysa ondaliksiz
                    .put("birim", k.birim)
                    .put("birimFiyat", Hesap.gibSayi(k.fiyat))
                    .put("fiyat", Hesap.gibSayi(k.tutar))
                    .put("iskontoOrani", 0)
                    .put("iskontoTutari", "0")
                    .put("iskontoNedeni", "")
                    .put("malHizmetTutari", Hesap.gibSayi(k.tutar))
                    .put("kdvOrani", k.kdvOrani.toString())
                    .put("vergiOrani", 0)
                    .put("kdvTutari", Hesap.gibSayi(k.kdvTutari))
                    .put("vergininKdvTutari", "0")
                    .put("ozelMatrahTutari", "0")
                    .put("hesaplananotvtevkifatakatkisi", "0")
            )
        }

        /**
         * Paired header fields share one source: matrah and malhizmetToplamTutari take araToplam,
         * hesaplanankdv and vergilerToplami take kdvToplam, and vergilerDahilToplamTutar and
         * odenecekTutar take genelToplam; yatirimTesvikTarihi repeats the invoice date.
         */
        return JSONObject()
            .put("faturaUuid", "")
            .put("belgeNumarasi", "")
            .put("faturaTarihi", f.tarih)
            .put("saat", f.saat)
            .put("paraBirimi", "TRY")
            .put("dovzTLkur", "0")
            .put("faturaTipi", "SATIS")
            .put("hangiTip", "5000/30000")
            .put("vknTckn", f.vkn)
            .put("aliciUnvan", f.unvan)
            .put("aliciAdi", f.ad)
            .put("aliciSoyadi", f.soyad)
            .put("binaAdi", "")
            .put("binaNo", "")
            .put("kapiNo", "")
            .put("kasabaKoy", "")
            .put("vergiDairesi", f.vergiDairesi)
            .put("ulke", f.ulke.ifEmpty { "Türkiye" })
            .put("bulvarcaddesokak", f.adres)
            .put("irsaliyeNumarasi", "")
            .put("irsaliyeTarihi", "")
            .put("mahalleSemtIlce", f.ilce)
            .put("sehir", f.il.ifEmpty { " " })          // bos -> ' '
            .put("postaKodu", "")
            .put("tel", "")
            .put("fax", "")
            .put("eposta", f.eposta)
            .put("websitesi", "")
            .put("iadeTable", JSONArray())
            .put("ihracKayitliKarsiBelgeNo", "")
            .put("yatirimTesvikNumarasi", "")
            .put("yatirimTesvikTarihi", f.tarih)
            .put("kdvOranKontrolMuafiyeti", false)
            .put("vergiCesidi", " ")
            .put("malHizmetTable", kalemler)
            .put("tip", "İskonto")
            .put("matrah", Hesap.gibSayi(h.araToplam))
            .put("malhizmetToplamTutari", Hesap.gibSayi(h.araToplam))
            .put("toplamIskonto", "0")
            .put("hesaplanankdv", Hesap.gibSayi(h.kdvToplam))
            .put("vergilerToplami", Hesap.gibSayi(h.kdvToplam))
            .put("vergilerDahilToplamTutar", Hesap.gibSayi(h.genelToplam))
            .put("odenecekTutar", Hesap.gibSayi(h.genelToplam))
            .put("not", f.not)
            .put("siparisNumarasi", "")
            .put("siparisTarihi", "")
            .put("fisNo", "")
            .put("fisTarihi", "")
            .put("fisSaati", " ")
            .put("fisTipi", " ")
            .put("zRaporNo", "")
            .put("okcSeriNo", "")
    }
}
