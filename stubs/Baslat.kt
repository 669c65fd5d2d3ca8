/*
 * The start, not a test: Robolectric stands in for the Android host. Starts both replacements
 * (GibPortal, HanPanel) on loopback, points the settings at them, launches AnaEkran, prints the
 * texts of its first screen and writes a screenshot to target/anaekran.png.
 *   mvn -B -q test -Dtest=Baslat
 */
package co.cyvavio.arsivfatura.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import co.cyvavio.arsivfatura.AnaEkran
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Baslat {
    private fun gorunumler(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { gorunumler(g.getChildAt(it)) } } ?: emptyList())

    @Test fun baslat() {
        val gib = GibPortal()
        val panel = HanPanel()
        System.setProperty("arsivfatura.gib", gib.adres)
        System.setProperty("arsivfatura.panel", panel.adres)
        println("GİB portalı: ${gib.adres} (kullanıcı 33333301, şifre 1) · panel: ${panel.adres}")
        val a = Robolectric.buildActivity(AnaEkran::class.java).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("== ${a.title}")
        for (v in gorunumler(a.window.decorView).filterIsInstance<TextView>())
            println(if (v is EditText) "[${v.hint}] ${v.text}" else v.text)
        val kok = a.window.decorView
        val resim = Bitmap.createBitmap(kok.width, kok.height, Bitmap.Config.ARGB_8888)
        kok.draw(Canvas(resim))
        File("target/anaekran.png").outputStream().use { resim.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Ekran görüntüsü: target/anaekran.png")
        gib.durdur()
        panel.durdur()
    }
}
