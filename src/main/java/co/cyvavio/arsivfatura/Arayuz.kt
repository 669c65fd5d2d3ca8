/*
 * Builds the app's views in code: a shared palette, a dp converter used for every size, rounded
 * shapes, ripple buttons, text views, margin params and an equal-width button row. kenarlar
 * attaches an insets listener to the content view so its padding follows the system bars, cutouts
 * and keyboard.
 */
package co.cyvavio.arsivfatura

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowInsets
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/** Ortak renkler ve basit görünüm yapıcıları. */
object Arayuz {
    val MAVI = Color.parseColor("#1F4E79")
    val MAVI_ACIK = Color.parseColor("#E8F0F8")
    val GRI_ACIK = Color.parseColor("#F1F3F4")
    val GRI = Color.parseColor("#5F6368")
    val SARI_ACIK = Color.parseColor("#FFF6E0")
    val SARI = Color.parseColor("#8A5A00")
    val KIRMIZI = Color.parseColor("#B3261E")
    val KOYU = Color.parseColor("#202124")

    /** Android 15+ (API 35): sistem çubuğu, kesik ve klavye payları padding'e
     *  çevrilir. Eylem çubuğu görünürken üst pay verilmez. */
    fun kenarlar(a: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return
        val icerik = a.findViewById<View>(android.R.id.content) ?: return
        icerik.setOnApplyWindowInsetsListener { v, ins ->
            val cubuk = ins.getInsets(
                WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
            // Klavye açıkken onun da boşluğu hesaba katılır.
            val klavye = ins.getInsets(WindowInsets.Type.ime())
            // A missing action bar counts the same as a hidden one, so the content gets top
            // padding in both cases.
            val ustCubuk = a.actionBar?.isShowing != true
            // The bottom takes the larger inset rather than the sum, e.g. nav bar 48 px and
            // keyboard 800 px give 800 px.
            v.setPadding(
                cubuk.left,
                if (ustCubuk) cubuk.top else 0,
                cubuk.right,
                maxOf(cubuk.bottom, klavye.bottom))
            // The insets are returned unconsumed, so child views still receive them.
            ins
        }
        icerik.requestApplyInsets()
    }

    /**
     * Truncates to whole pixels, e.g. 14 dp at density 2.75 gives 38.5, stored as 38 px.
     */
    fun dp(c: Context, v: Int): Int = (v * c.resources.displayMetrics.density).toInt()

    fun sekil(
        c: Context, renk: Int, kenar: Int? = null, yaricap: Int = 14
    ): GradientDrawable = GradientDrawable().apply {
        cornerRadius = dp(c, yaricap).toFloat()
        setColor(renk)
        if (kenar != null) setStroke(dp(c, 1), kenar)
    }

    /** Basınca dalgalanan yumuşak köşeli düğme. */
    fun dugme(
        c: Context, metin: String, zemin: Int, yazi: Int,
        boy: Float = 15f, yukseklik: Int = 48, islem: () -> Unit
    ): Button = Button(c).apply {
        text = metin
        isAllCaps = false
        textSize = boy
        setTextColor(yazi)
        // The ripple is translucent black over the rounded fill; with no mask layer it is masked
        // by that fill's shape.
        background = RippleDrawable(
            ColorStateList.valueOf(0x33000000),
            sekil(c, zemin), null)
        minHeight = dp(c, yukseklik)
        minimumHeight = dp(c, yukseklik)
        // Drops the press elevation animation, so the ripple is the only press feedback.
        stateListAnimator = null
        setPadding(dp(c, 12), dp(c, 6), dp(c, 12), dp(c, 6))
        setOnClickListener { islem() }
    }

    fun yazi(
        c: Context, metin: CharSequence, boy: Float = 14f,
        renk: Int = KOYU, kalin: Boolean = false
    ): TextView = TextView(c).apply {
        text = metin
        textSize = boy
        setTextColor(renk)
        if (kalin) setTypeface(typeface, Typeface.BOLD)
    }

    fun aralik(c: Context, ust: Int = 10): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(c, ust) }

    fun yanyana(c: Context, vararg d: Button): LinearLayout =
        LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL
            // Each button gets width 0 and weight 1, so the row splits evenly; every button after
            // the first gets an 8 dp left gap, so three buttons have two gaps.
            d.forEachIndexed { i, b ->
                addView(b, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                    if (i > 0) leftMargin = dp(c, 8)
                })
            }
        }
}
