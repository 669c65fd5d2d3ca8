package co.cyvavio.arsivfatura

import android.content.Context

/** Panel oturumunun (jeton, kullanıcı, maske, denetim zamanı) uygulamaya özel saklandığı yer. */
object Kasa {
    private fun tercih(c: Context) = c.getSharedPreferences("kasa", Context.MODE_PRIVATE)

    fun hesapOku(c: Context, ad: String): String? = tercih(c).getString(ad, null)

    fun hesapYaz(c: Context, ad: String, deger: String) = tercih(c).edit().putString(ad, deger).apply()

    fun hesapSil(c: Context) = tercih(c).edit().clear().apply()
}
