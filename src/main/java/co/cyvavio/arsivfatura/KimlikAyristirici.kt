/*
 * Reads OCR text from an identity document and returns its type, identity number, passport number,
 * names and nationality, with each value flagged as confirmed or not. ayristir splits the text
 * into trimmed non-empty lines and tries the 44-column MRZ reader td3, then the 30-column reader
 * td1. It also reads labelled printed fields through gorunur. The MRZ readers normalise lines with
 * mrzTemizle and use mrzSaglama check digits to set the emin flags. When both readings exist,
 * per-field merge helpers choose between them, and the object keeps no mutable state.
 */
package co.cyvavio.arsivfatura

import java.util.Locale

object KimlikAyristirici {

    enum class Tur { TC, PASAPORT, BILINMIYOR }

    /**
     * emin is set when a value passed a check digit or sat next to its label; sec, mrzOncelik and
     * adBirlestir use it to choose between the MRZ and printed readings.
     */
    data class Alan(val deger: String, val emin: Boolean)

    /**
     * ulke holds a plain string taken from Ulkeler.mrzUyruk and carries no confidence flag, unlike
     * the Alan fields.
     */
    data class Sonuc(
        val tur: Tur,
        val tckn: Alan?,
        val pasaportNo: Alan?,
        val ad: Alan?,
        val soyad: Alan?,
        val uyruk: Alan?,
        val ulke: String?,
    )

    // MRZ check digit with the 7-3-1 weights.
    fun mrzSaglama(s: String): Int {
        /**
         * Worked example: "AB1" gives 10*7 + 11*3 + 1*1 = 104, so the result is 4. A '<' or any
         * other character counts as 0.
         */
        val a = intArrayOf(7, 3, 1)
        var toplam = 0
        for (i in s.indices) {
            val c = s[i]
            val d = when {
                c.isDigit() -> c - '0'
                c in 'A'..'Z' -> c - 'A' + 10
                else -> 0
            }
            toplam += d * a[i % 3]
        }
        return toplam % 10
    }

    /**
     * A non-digit in the check position, such as '<' or an OCR letter, fails even when the
     * computed sum would match.
     */
    private fun saglamaTutar(alan: String, basamak: Char): Boolean =
        basamak.isDigit() && mrzSaglama(alan) == (basamak - '0')

    /**
     * Uppercasing uses Locale.ROOT, so Turkish dotless and dotted i both become plain letters
     * before mapping. Whitespace is dropped so that spaced-out OCR joins into one line, and
     * unknown characters become '<' so field offsets stay roughly aligned.
     */
    fun mrzTemizle(metin: String): String {
        val sb = StringBuilder()
        for (c in metin.uppercase(Locale.ROOT)) {
            when {
                c.isWhitespace() -> continue
                c in 'A'..'Z' || c in '0'..'9' || c == '<' -> sb.append(c)
                // A guillemet often stands for two fillers, so it expands to "<<" to keep name
                // separators intact.
                c == '«' || c == '≪' -> sb.append("<<")
                c == '‹' || c == '(' || c == '[' || c == '{' || c == '~' -> sb.append('<')
                c == 'İ' -> sb.append('I'); c == 'Ş' -> sb.append('S'); c == 'Ğ' -> sb.append('G')
                c == 'Ü' -> sb.append('U'); c == 'Ö' -> sb.append('O'); c == 'Ç' -> sb.append('C')
                else -> sb.append('<')
            }
        }
        var mrz = sb.toString()
        mrz = mrz.replace(Regex("")) { "<".repeat(it.value.length) }
        return mrz
    }

    // Maps letters that OCR commonly confuses with digits to those digits.
    private fun rakamlastir(s: String): String = s.map {
        when (it) { 'O', 'Q' -> '0'; 'I', 'L' -> '1'; 'S' -> '5'; 'B' -> '8'; 'Z' -> '2'; 'G' -> '6'; 'T' -> '7'; 'D' -> '0'; else -> it }
    }.joinToString("")

    /**
     * Splits an MRZ name field at the first "<<": the text before it is the surname, and the text
     * up to the next "<<" is the given names. Inner '<' characters become spaces. For example,
     * "ABC<<DEF<GH<<<" gives ("ABC", "DEF GH", true). Without "<<", the whole text is returned
     * first with flag false.
     */
    private fun mrzAdlar(alan: String): Triple<String, String, Boolean> {
        val s = alan.trimEnd(*charArrayOf())
        val ayir = s.indexOf("<<")
        if (ayir < 0) return Triple(s.replace('<', ' ').trim(), "", false)
        val soyad = s.substring(0, ayir).replace('<', ' ').trim()
        val ad = s.substring(ayir + 2).split("<<")[0].replace('<', ' ')
            .replace(Regex(" {2,}"), " ").trim()
        return Triple(soyad, ad, soyad.isNotEmpty() && ad.isNotEmpty())
    }

    /**
     * Builds up to three correction candidates: O/Q to 0, then also I/L to 1, and finally the
     * first character as read with rakamlastir applied to the rest. Order matters because td3
     * keeps the first candidate that passes the check digit. b must be non-empty.
     */
    private fun belgeAdaylari(b: String): List<String> {
        val o = b.map { if (it == 'O' || it == 'Q') '0' else it }.joinToString("")
        val i = o.map { if (it == 'I' || it == 'L') '1' else it }.joinToString("")
        val h = b[0].toString() + rakamlastir(b.substring(1))
        return listOf(o, i, h).distinct()
    }

    /**
     * Keeps cleaned lines of at least 26 characters containing two or more fillers, which drops
     * most printed-text lines.
     */
    private fun mrzSatirlari(satirlar: List<String>): List<String> {
        return satirlar.map { mrzTemizle(it) }.filter {
            it.length >= 26 && it.count { c -> c == '<' } >= 2
        }
    }

    private fun td3(satirlar: List<String>): Sonuc? {
        val temiz = mrzSatirlari(satirlar)
        // The first search pairs a 40–48 character line with a preceding line of at least 30
        // characters. The fallback requires both lines to be 40–48 characters and the earlier one
        // not to start with a digit.
        val adayIdx = (1 until temiz.size).firstOrNull { i ->
            val s = temiz[i]
            s.length in 40..48 && temiz[i - 1].startsWith("") && temiz[i - 1].length >= 30
        } ?: (1 until temiz.size).firstOrNull { i ->
            val s = temiz[i]
        s.length in 40..48 && temiz[i - 1].length in 40..48 && !temiz[i - 1][0].isDigit()}
        val idx = adayIdx ?: return null
        // Padding with '<' and cutting to 44 keeps every fixed offset below in range, even for
        // short OCR lines.
        val satir1 = temiz[idx - 1].padEnd(44, '<').take(44)
        val satir2 = temiz[idx].padEnd(44, '<').take(44)

        // The document number is at columns 0–8, and its check digit is at column 9.
        val belgeRaw = satir2.substring(0, 9)
        val (soyad, ad, adKesin) = mrzAdlar(satir1.substring(5))

        var belgeNo = belgeRaw
        val belgeSaglamBasit = saglamaTutar(belgeNo, satir2[9])
        // The corrected candidates are tried only when the raw number fails. If none passes, the
        // raw text is kept and belgeSaglam stays false.
        if (!belgeSaglamBasit) {
            belgeNo = belgeAdaylari(belgeRaw).firstOrNull { saglamaTutar(it, satir2[9]) } ?: belgeNo
        }
        val belgeSaglam = saglamaTutar(belgeNo, satir2[9])
        // Nationality sits at columns 10–12 and is kept only if it is 1–3 uppercase letters.
        val uyrukKod = satir2.substring(10, 13).trimEnd(*charArrayOf()).let {
            if (it.length in 1..3 && it.all { c -> c in 'A'..'Z' }) it else ""
        }
        // The birth date is at 13–18 with its check at 19, and the expiry date is at 21–26 with
        // its check at 27.
        val dogumSaglam = saglamaTutar(satir2.substring(13, 19), satir2[19])
        val sonSaglam = saglamaTutar(satir2.substring(21, 27), satir2[27])
        // The composite check digit at column 43 covers columns 0–9, 13–19 and 21–42.
        val bilesikSaglam = saglamaTutar(
            satir2.substring(0, 10) + satir2.substring(13, 20) + satir2.substring(21, 43), satir2[43])

        // The document counts as confirmed only if its number passes and at least one date check
        // passes.
        val belgeKesin = belgeSaglam && (dogumSaglam || sonSaglam)
        // When the nationality field is unusable, the code at columns 2–4 of the first line is
        // tried instead.
        val uyruk = Ulkeler.mrzUyruk(uyrukKod) ?: Ulkeler.mrzUyruk(satir1.substring(2, 5).trimEnd(*charArrayOf()))
        return Sonuc(
            tur = Tur.PASAPORT,
            tckn = null,
            pasaportNo = Alan(belgeNo.trimEnd(*charArrayOf()), belgeSaglam),
            soyad = soyad.takeIf { it.isNotEmpty() }?.let { Alan(it, adKesin && (belgeKesin || bilesikSaglam)) },
            ad = ad.takeIf { it.isNotEmpty() }?.let { Alan(it, adKesin && (belgeKesin || bilesikSaglam)) },
            uyruk = uyrukKod.takeIf { it.isNotEmpty() }?.let { Alan(it, belgeKesin && uyruk != null) },
            ulke = uyruk,
        )
    }

    private fun td1(satirlar: List<String>): Sonuc? {
        // TD1 lines are 30 characters, so lengths 27–33 are accepted to allow for OCR drift, and
        // at least two such lines are required.
        val temiz = mrzSatirlari(satirlar).filter { it.length in 27..33 }
        if (temiz.size < 2) return null
        val i = temiz.indexOfFirst { it.startsWith("") || it.startsWith("") || it.startsWith("") }
        if (i < 0) return null
        // The first line is padded to 30. The second and third lines may be missing, so later code
        // null-checks them.
        val bir = temiz[i].padEnd(30, '<').take(30)
        val iki = temiz.getOrNull(i + 1)?.padEnd(30, '<')?.take(30)
        val uc = temiz.getOrNull(i + 2)?.padEnd(30, '<')?.take(30)

        // Characters at columns 15–29 are mapped from look-alike letters to digits and then
        // reduced to digits only.
        val tcRaw = rakamlastir(bir.substring(15, 30)).filter { it.isDigit() }
        // First valid 11-digit window in the optional data field.
        val tc = (0..maxOf(0, tcRaw.length - 11)).firstNotNullOfOrNull { start ->
            tcRaw.substring(start, minOf(tcRaw.length, start + 11))
                .takeIf { it.length == 11 && Ayristirici.tcknGecerli(it) }
                ?.let { Alan(it, true) }
        }

        // The document number is at columns 5–13, and its check digit is at column 14.
        val belgeSaglam = saglamaTutar(bir.substring(5, 14), bir[14])
        var soyadAlan: Alan? = null
        var adAlan: Alan? = null
        // Names come from the third line and are confirmed only if the split was clean and either
        // the document check passed or a valid TCKN was found.
        if (uc != null) {
            val (s, a, kesin) = mrzAdlar(uc)
            soyadAlan = s.takeIf { it.isNotEmpty() }?.let { Alan(it, kesin && (belgeSaglam || tc != null)) }
            adAlan = a.takeIf { it.isNotEmpty() }?.let { Alan(it, kesin && (belgeSaglam || tc != null)) }
        }
        val dogumKod = iki?.substring(15, 18)?.trimEnd(*charArrayOf()).orEmpty()
        val uyrukKod = if (dogumKod.length == 3 && dogumKod.all { it in 'A'..'Z' }) dogumKod
            else if (bir.startsWith("")) "" else ""
        // With no TCKN, a failed document check and no surname, the lines are treated as noise
        // rather than a TD1 reading.
        if (tc == null && !belgeSaglam && soyadAlan == null) return null

        return Sonuc(Tur.TC, tckn = tc, pasaportNo = null, soyad = soyadAlan, ad = adAlan,
            uyruk = uyrukKod.takeIf { it.isNotEmpty() }?.let { Alan(it, true) },
            ulke = Ulkeler.mrzUyruk(uyrukKod) ?: (if (bir.startsWith("")) "Türkiye" else null))
    }

    private fun fold(s: String): String = Ayristirici.katla(s)

    private fun etiketMi(kat: String): Boolean = ETIKET_IPUCU.any { kat.contains(it) }

    /**
     * Returns label keys ordered by where they first appear in the folded line, so that the keys
     * line up by index with the values split from the next line.
     */
    private fun etiketler(kat: String): List<String> {
        val liste = ArrayList<Pair<Int, String>>()
        fun ekle(metin: String, adaylar: List<String>, etiket: String) {
            // Among the synonyms for one key, the earliest position in the line is used.
            adaylar.map { metin.indexOf(it) }.filter { it >= 0 }.minOrNull()
                ?.let { liste.add(it to etiket) }
        }
        ekle(kat, listOf("KIMLIK NO", "IDENTITY NO"), "")
        ekle(kat, listOf("SOYADI", "SURNAME"), "soyad")
        ekle(kat, listOf("", "NATIONALITY"), "")
        ekle(kat, listOf("PASAPORT NO", "PASSPORT NO", "PASAPORT NUMARASI"), "pasaport")
        var dogum = kat.indexOf("")
        // At most one birth-date entry is added, at the first occurrence not rejected by the check
        // on the five characters before it.
        while (dogum >= 0) {
            val onceki = kat.substring(maxOf(0, dogum - 5), dogum)
            if (!onceki.endsWith("") && !onceki.contains("ANNE") && !onceki.contains("BABA")) {
                liste.add(dogum to ""); break
            }
            dogum = kat.indexOf("", dogum + 1)
        }
        if (liste.none { it.second == "" }) {
            kat.indexOf("GIVEN NAME").takeIf { it >= 0 }?.let { liste.add(it to "") }
        }
        return liste.sortedBy { it.first }.map { it.second }
    }

    /**
     * A word is rejected if it is shorter than 2 characters, contains '/', fails AD_IZIN, or folds
     * (without dots) to a stop word or label text.
     */
    private fun adSozcugu(t: String): Boolean {
        val w = t.trim('.', ',', ';')
        if (w.length < 2 || '/' in w || !AD_IZIN.matches(w)) return false
        val fw = fold(w).replace(".", "")
        return fw !in AD_DURAK && !etiketMi(fw)
    }

    private fun degerleriAyir(satir: String, et: List<String>): List<String> {
        val parcalar = satir.split(Regex("")).map { it.trim() }.filter { it.isNotEmpty() }
        // The first split is accepted only if it yields at least one piece per label and every
        // piece under a name key passes adGecerli.
        if (parcalar.size >= et.size) {
            val bozuk = et.withIndex().any { (i, e) ->
                (e == "soyad" || e == "") && !adGecerli(parcalar[i])
            }
            if (!bozuk) return parcalar
        }
        // Fallback: split on single spaces and assign words to labels one by one.
        val kalan = satir.trim().split(Regex("")).filter { it.isNotEmpty() }.toMutableList()
        val a = ArrayList<String>()
        for ((i, e) in et.withIndex()) {
            // sonraki counts the labels still to fill. The name loop leaves at least that many
            // words, so with 3 labels and 4 words, the first name takes at most 2.
            val sonraki = et.size - i - 1
            a += when (e) {
                "pasaport" -> {
                    // The passport number is taken from any position in the remaining words, not
                    // only the front.
                    val pos = kalan.indexOfFirst { PASAPORT_NO.matches(it.uppercase(Locale.ROOT)) }
                    if (pos >= 0) kalan.removeAt(pos) else ""
                }
                "" -> {
                    val pos = kalan.indexOfFirst { sozcuk ->
                        rakamlastir(sozcuk.uppercase(Locale.ROOT)).filter { it.isDigit() }.length == 11
                    }
                    if (pos >= 0) kalan.removeAt(pos) else ""
                }
                "soyad", "" -> {
                    val adlar = ArrayList<String>()
                    // Up to three consecutive name-like words are taken from the front.
                    while (kalan.isNotEmpty() && adlar.size < 3 && kalan.size > sonraki && adSozcugu(kalan[0])) {
                        adlar += kalan.removeAt(0)
                    }
                    adlar.joinToString(" ")
                }
                else -> { if (sonraki == 0) { a += kalan.joinToString(" "); kalan.clear(); continue } else if (kalan.isNotEmpty()) kalan.removeAt(0) else "" }
            }
        }
        return a
    }

    /**
     * A value must have at least 2 characters and match AD_IZIN, and its folded form must not be
     * label text or one of the listed words.
     */
    private fun adGecerli(v: String): Boolean {
        val t = v.trim()
        if (t.length < 2 || !AD_IZIN.matches(t)) return false
        val fold = fold(t)
        return !etiketMi(fold) && fold !in setOf(
            "", "", "", "", "", "", "",
            "", "", "")
    }

    private fun uyrukCoz(v: String): String? {
        val f = fold(v).replace(".", "").replace(" ", "")
        if ("" in f || "" in f) return ""
        val harf = Regex("").find(fold(v))?.groupValues?.get(1) ?: return null
        // Only codes that Ulkeler.mrzUyruk recognises are returned; anything else gives null.
        return harf.takeIf { Ulkeler.mrzUyruk(it) != null }
    }

    private fun gorunur(satirlar: List<String>): Sonuc? {
        // kat holds the folded lines at the same indices as satirlar.
        val kat = satirlar.map { fold(it) }

        val tcAy = ArrayList<Pair<String, Boolean>>()
        // Every valid 11-digit candidate is recorded. It is flagged when its own line or the line
        // before holds an identity-number label.
        for ((i, sat) in satirlar.withIndex()) {
            for (m in Regex("").findAll(sat)) {
                val t = rakamlastir(m.value.uppercase(Locale.ROOT)).filter { it.isDigit() }
                if (t.length == 11 && Ayristirici.tcknGecerli(t)) tcAy.add(t to (kat[i].contains("KIMLIK NO") || kat[i].contains("IDENTITY")
                    || (i > 0 && (kat[i - 1].contains("KIMLIK NO") || kat[i - 1].contains("IDENTITY")))))
            }
        }
        // Prefer a number next to its label; otherwise trust it only if all found numbers agree.
        val c = tcAy.firstOrNull { it.second } ?: tcAy.firstOrNull()
        // An unlabelled number is confirmed only if all candidates agree. For example, two
        // different valid unlabelled numbers yield the first with emin false.
        val tc = if (c == null) null else Alan(c.first, if (c.second) true else tcAy.map { it.first }.distinct().size == 1)

        var ad: Alan? = null; var soyad: Alan? = null
        var pasaport: Alan? = null; var uyruk: Alan? = null

        for ((i, orijinal) in satirlar.withIndex()) {
            val h = etiketler(kat[i])
            if (h.isEmpty()) continue
            var vals: List<String>? = null
            // Text after the first colon serves as the value only when the line holds exactly one
            // label.
            val ayniSatir = orijinal.substringAfter(':', "").trim()
            if (h.size == 1 && ayniSatir.isNotEmpty() && !etiketMi(fold(ayniSatir))) {
                vals = listOf(ayniSatir)
            } else {
                // Otherwise the values come from the next non-blank line, split per label, unless
                // that line itself contains a label.
                var j = i + 1; while (j < satirlar.size && satirlar[j].isBlank()) j++
                if (j < satirlar.size && !etiketMi(kat[j])) vals = degerleriAyir(satirlar[j], h)
            }
            if (vals == null) continue
            // For each field the first accepted value wins, and later lines cannot overwrite it.
            for ((k, e) in h.withIndex()) {
                val d = vals.getOrNull(k)?.trim() ?: continue
                if (d.isEmpty()) continue
                when (e) {
                    "soyad" -> if (soyad == null && adGecerli(d)) soyad = Alan(d.uppercase(TR), true)
                    "" -> if (ad == null && adGecerli(d)) ad = Alan(d.uppercase(TR), true)
                    "pasaport" -> if (pasaport == null) {
                        val p = d.uppercase(Locale.ROOT).replace(" ", "")
                        if (p.matches(PASAPORT_NO)) pasaport = Alan(p, true)
                    }
                    "" -> if (uyruk == null)
                        uyrukCoz(d)?.let { uyruk = Alan(it, true) }
                }
            }
        }

        // Nationality alone does not count as a result.
        if (tc == null && ad == null && soyad == null && pasaport == null) return null
        val tur = when {
            tc != null -> Tur.TC
            pasaport != null -> Tur.PASAPORT
            else -> Tur.BILINMIYOR
        }
        // When no nationality was read but a TCKN was found, a default value marked certain is
        // supplied.
        val u = uyruk ?: (if (tc != null) Alan("", true) else null)
        return Sonuc(tur, tckn = tc, pasaportNo = pasaport, ad = ad, soyad = soyad,
            uyruk = u, ulke = u?.let { Ulkeler.mrzUyruk(it.deger) })
    }

    fun ayristir(metin: String): Sonuc {
        // Tabs become spaces, and lines are trimmed and emptied lines dropped, so line neighbours
        // in gorunur are consecutive non-empty lines.
        val satirlar = metin.lines().map { it.replace('	', ' ').trim() }.filter { it.isNotEmpty() }
        // td1 runs only when td3 finds nothing.
        val mrz = td3(satirlar) ?: td1(satirlar)
        val gor = gorunur(satirlar)
        if (mrz == null && gor == null) return Sonuc(Tur.BILINMIYOR, null, null, null, null, null, null)
        if (mrz == null) return gor!!
        if (gor == null) return mrz
        // td3 and td1 only produce PASAPORT or TC, so a present MRZ result decides the type.
        val tur = if (mrz.tur != Tur.BILINMIYOR) mrz.tur else gor.tur
        val uyruk = sec(mrz.uyruk, gor.uyruk)
        return Sonuc(
            tur,
            mrzOncelik(mrz.tckn, gor.tckn), mrzOncelik(mrz.pasaportNo, gor.pasaportNo),
            adBirlestir(mrz.ad, gor.ad), adBirlestir(mrz.soyad, gor.soyad), uyruk,
            mrz.ulke ?: gor.ulke ?: uyruk?.let { Ulkeler.mrzUyruk(it.deger) })
    }

    /**
     * A null side yields the other. A confirmed a beats an unconfirmed b, and every remaining
     * case, ties included, returns b.
     */
    private fun sec(a: Alan?, b: Alan?): Alan? =
        if (a == null) b
        else if (b == null || (a.emin && !b.emin)) a
        else if (b.emin && !a.emin) b
        else b

    /**
     * An unconfirmed MRZ value therefore loses to any non-null printed value.
     */
    private fun mrzOncelik(a: Alan?, b: Alan?): Alan? {
        if (a != null && a.emin) return a
        return sec(a, b)
    }

    /**
     * If the normalised names match, the printed spelling is returned and marked certain.
     * Otherwise a wins only when it is confirmed and b is not.
     */
    private fun adBirlestir(a: Alan?, b: Alan?): Alan? {
        if (a == null) return b
        if (b == null) return a
        val fa = Regex("").replace(fold(b.deger), "")
        val fm = Regex("").replace(a.deger, "")
        if (fa == fm) return Alan(b.deger, true)
        return when { a.emin && !b.emin -> a; else -> b }
    }

    private val TR = Locale("", "")

    /**
     * etiketMi matches these entries as substrings, so they also hit inside longer text.
     */
    private val ETIKET_IPUCU = listOf(
        "KIMLIK NO", "IDENTITY NO", "SOYADI", "SURNAME", "", "GIVEN NAME", "DOGUM", "DATE OF BIRTH", "BIRTH",
        "CINSIYET", "GENDER", "", "", "NATIONALITY", "SERI NO", "DOCUMENT NO", "GECERLILIK", "VALID UNTIL", "EXPIRY",
        "", "REPUBLIC OF", "KIMLIK KARTI", "IDENTITY CARD", "", "", "NUFUSA KAYITLI",
        "PASAPORT", "PASSPORT", "TURU", "TYPE", "", "COUNTRY CODE", "DOGUM YERI", "PLACE OF BIRTH",
        "VERILIS", "DATE OF ISSUE", "VEREN MAKAM", "AUTHORITY", "", "SIGNATURE", "ORNEKTIR", "SPECIMEN", "MUSTER")

    private val AD_IZIN = Regex("")
    private val PASAPORT_NO = Regex("")
    /**
     * adSozcugu compares folded, dot-free words against this set.
     */
    private val AD_DURAK = setOf(
        "", "", "", "", "", "",
        "", "", "", "", "", "")
}
