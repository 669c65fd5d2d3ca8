/*
 * Turns the OCR text of an invoice or tax document into labelled fields: title, tax or ID number,
 * tax office, address, province, district and a sole-proprietor flag. ayristir cleans the lines
 * and keeps a parallel list folded to ASCII uppercase; each label search runs on the folded list
 * and each value is cut from the original at the same index. It collects checksum-valid numbers
 * first, then finds each text field by label with a heuristic fallback, then derives province and
 * district. Every label lookup goes through etiketDegeri, etiketSonrasi, bul and sonrakiEtiket,
 * and TUM_ETIKET decides where a value ends.
 */
package co.cyvavio.arsivfatura

import java.util.Locale

/**
 * OCR metninden fatura alanlarını ayrıştırır.
 *
 * Her alan (deger, emin) taşır; emin=true yalnızca değer bir etiketin ardından
 * bulunduğunda verilir, sezgisel olarak bulunan değerler emin=false döner.
 */
object Ayristirici {

    data class Alan(val deger: String, val emin: Boolean)
    /**
     * sahis is set when the title came only from the second title-label group, when every number
     * candidate is 11 digits, or when the chosen number is 11 digits.
     */
    data class Sonuc(
        val unvan: Alan?, val vkn: Alan?, val vergiDairesi: Alan?, val adres: Alan?,
        val il: Alan?, val ilce: Alan?, /** Mükellef şahıs mı? */
        val sahis: Boolean,
    )

    // ── karşılaştırmalar ASCII'ye katlanmış büyük harfle yapılır ──
    private val TR = Locale("", "")
    /**
     * Uppercases and then replaces Turkish and circumflexed letters, so "Şişli" becomes "SISLI".
     * Folded indexes are reused on the original text, which only works while folding keeps the
     * length. IL_K is built with this function during object initialisation, so TR must stay
     * declared above IL_K.
     */
    fun katla(s: String): String =
        s.uppercase(TR).replace('İ','I').replace('Ş','S').replace('Ğ','G').replace('Ü','U').replace('Ö','O').replace('Ç','C').replace('Â','A').replace('Î','I').replace('Û','U')
    /**
     * Uppercases without folding, so SIRKET and ADRES_IPUCU are matched against the original
     * letters.
     */
    private fun buyuk(s: String) = s.uppercase(TR)

    // ── Vergi/TCKN doğrulama ────────────────────────────────────────────────
    fun vknGecerli(v: String): Boolean {
        /**
         * A 10-digit tax number is checked with the last digit as the check digit over the first
         * nine.
         */
        if (v.length != 10 || !v.all { it.isDigit() }) return false
        var t = 0
        /**
         * For digit position i, x = (d+10-(i+1))%10 and o = (2^(9-i)·x)%9, with x=9 kept as 9. For
         * example, digit 5 at i=0 gives x=4 and o=2048%9=5.
         */
        for (i in 0 until 9) { val x=(v[i].code-48+10-(i+1))%10; val o=if (x==9) 9 else ((1 shl (9-i))*x)%9; t += if (x==0||o!=0) o else 9 }
        return ((10 - t%10)%10) == (v[9].code-48)
    }
    fun tcknGecerli(t: String): Boolean {
        // An 11-digit ID number is rejected when it starts with 0.
        if (t.length != 11 || !t.all { it.isDigit() } || t[0]=='0') return false
        val d = t.map { it.code-48 }
        // Kotlin % can return a negative result, so 10 is added. With an odd-position sum of 5 and
        // an even-position sum of 40, 35-40=-5 gives -5%10=-5 and then 5.
        val o = (7*(d[0]+d[2]+d[4]+d[6]+d[8]) - (d[1]+d[3]+d[5]+d[7]))%10 + if ((7*(d[0]+d[2]+d[4]+d[6]+d[8]) - (d[1]+d[3]+d[5]+d[7]))%10 < 0) 10 else 0
        if (o != d[9]) return false
        // The last digit must equal the sum of the first ten digits mod 10.
        return (d.take(10).sum()%10) == d[10]
    }
    fun noGecerli(n: String) = vknGecerli(n) || tcknGecerli(n)

    // ── Etiketler ───────────────────────────────────────────────────────────
    private val ETIKET_UNVAN = listOf("TICARET UNVANI","TICARI UNVANI","TICARET UNVAN",
        "UNVANI","UNVAN","ADI SOYADI","","AD SOYAD","ADI-SOYADI",
        "FIRMA ADI","SIRKET ADI","MUSTERI ADI")
    private val ETIKET_VD = listOf("","","","","","")
    private val ETIKET_VKN = listOf("VERGI KIMLIK NO","VERGI KIMLIK NUMARASI","VERGI KIMLIK","VERGI NO","VERGI NUMARASI","","")
    private val ETIKET_TCKN = listOf("TC KIMLIK NO","T.C. KIMLIK NO","T.C.KIMLIK NO","TC KIMLIK","T.C. KIMLIK","","","KIMLIK NO")
    private val ETIKET_ADRES = listOf("IS YERI ADRESI","ISYERI ADRESI","IS YERI ADRES","MERKEZ ADRESI","FATURA ADRESI","ADRESI","ADRES")
    private val DIGER_ETIKET = listOf("VERGI TURU","FAALIYET","ISE BASLAMA","TAKVIM YILI","BEYAN","MATRAH","VERGI LEVHASI","","","ODENEN","GELIR VERGISI","KURUMLAR VERGISI","TARIH","TELEFON","","FAKS","E-POSTA","MERSIS","TICARET SICIL","SICIL NO","WEB","WWW","TURU","ONAYLI","","BU BELGE","DOGRULA","KONTROL","BARKOD","")
    /**
     * Used by etiketMi and sonrakiEtiket to find where a value stops, so adding a word to any of
     * these lists cuts values at that word in every field.
     */
    private val TUM_ETIKET = ETIKET_UNVAN + ETIKET_VD + ETIKET_VKN + ETIKET_TCKN + ETIKET_ADRES + DIGER_ETIKET

    // ── İl sözlüğü ──────────────────────────────────────────────────────────
    private val IL = listOf("","","",
        "","","","","","","","","","","",
        "","","","","","","",
        "","","","","","",
        "","","","","",
        "","","","","","","","",
        "","","","","","","",
        "","","","","","",
        "","","","","","","","",
        "","","","","","","","",
        "","","","","","","","","",
        "","","","","","")
    /**
     * Keys are folded names and values keep the original spelling. If two names fold to the same
     * key, the later one wins.
     */
    private val IL_K: Map<String, String> = IL.associateBy { katla(it) }
    private val SIRKET = Regex("")
    private val ADRES_IPUCU = Regex("")

    // ── OCR rakamlaştırması ─────────────────────────────────────────────────
    private fun rakamlastir(s: String) = s.map {
        // Maps letters that OCR confuses with digits while keeping the length, so "l23O" becomes
        // "1230".
        when (it) { 'I','i','l','|','!' -> '1'; 'B' -> '8'; 'S','s' -> '5'; 'Z','z' -> '2'; 'G' -> '6'; 'O','o','D','Q' -> '0'; else -> it }
    }.joinToString("")

    /** Satır bilinen bir etiketle başlıyor ya da yalnızca bir etiketten mi ibaret? */
    private fun etiketMi(satirK: String): Boolean {
        // Expects an already folded line.
        for (e in TUM_ETIKET) if (satirK.startsWith(e)) return true
        if (satirK.length < 40) for (e in TUM_ETIKET) if (satirK.trimEnd(*charArrayOf()) == e) return true
        return false
    }

    /** Harf sınırı */
    private fun harf(c: Char) = c.isLetter()

    /**
     * Accepts a match only if the character before it is not a letter, and the character after it
     * is not a letter unless the label ends in a non-letter. This rejects "UNVAN" inside "UNVANI"
     * but accepts it in "UNVAN: X". Returns -1 when no match qualifies.
     */
    private fun bul(k: String, e: String, from: Int): Int {
        var i = k.indexOf(e, from)
        while (i >= 0) {
            val ho = if (i == 0) ' ' else k[i-1]
            val hs = if (i+e.length < k.length) k[i+e.length] else ' '
            val okSag = !harf(e.last()) || !harf(hs)
            if (!harf(ho) && okSag) return i
            i = k.indexOf(e, i+1)
        }
        return -1
    }

    /**
     * Returns the earliest label position at or after from, or k.length when there is none, so the
     * value runs to the end of the line.
     */
    private fun sonrakiEtiket(k: String, from: Int): Int =
        TUM_ETIKET.map { bul(k,it,from) }.filter { it>=0 }.minOrNull() ?: k.length

    /**
     * Satırda en önce geçen etiketten sonra gelen, bir sonraki etikete kadar olan değer.
     */
    private fun etiketSonrasi(satir: String, etiketler: List<String>): String? {
        val k = katla(satir)
        var enIyi: Pair<Int, Int>? = null
        // Longer labels are tried first, but the earliest position wins, and the strict < keeps
        // the longer label when positions tie. With "TICARET UNVANI" at 0 and "UNVANI" at 8, the
        // value starts after the full label.
        for (e in etiketler.sortedByDescending { it.length }) {
            val i = bul(k, e, 0)
            if (i>=0 && (enIyi==null || i<enIyi.first)) enIyi = Pair(i, i+e.length)
        }
        if (enIyi==null) return null
        val bas = enIyi.second
        val bit = sonrakiEtiket(k, bas)
        // bas and bit come from the folded line and are clamped to the original's length.
        return satir.substring(minOf(satir.length,bas), minOf(satir.length,bit)).trim(*charArrayOf()).trim()
    }

    /**
     * Considers only labels that end at or before konum. It keeps the one ending closest to konum,
     * breaks ties in favour of the longer label, and returns that list's tag, or null when there
     * is none.
     */
    private fun numaraEtiketi(k: String, konum: Int): String? {
        var iyi: Triple<Int,Int,String>? = null
        for ((liste, etiket) in listOf(Pair(ETIKET_VKN,""), Pair(ETIKET_TCKN,""))) {
            for (e in liste) {
                var i = bul(k, e, 0)
                while (i>=0 && i+e.length<=konum) {
                    val pt = Triple(i+e.length, e.length, etiket)
                    if (iyi==null || pt.first>iyi.first || (pt.first==iyi.first && pt.second>iyi.second)) iyi = pt
                    i = bul(k, e, i+1)
                }
            }
        }
        return iyi?.third
    }

    // ── Ana ayrıştırıcı ─────────────────────────────────────────────────────
    fun ayristir(metin: String): Sonuc {
        data class Aday(val no: String, val satir: Int, val etiket: String?)

        // Tabs become spaces and runs of spaces collapse to one. Blank lines are dropped, so
        // satirlar and normalleri share indexes.
        val satirlar = metin.lines().map { it.replace('\t',' ').replace(Regex(" {2,}")," ").trim() }.filter { it.isNotEmpty() }
        val normalleri = satirlar.map { katla(it) }

        // ── önce numara adayları ──
        val adaylar = mutableListOf<Aday>()
        val numReg = Regex("")
        satirlar.forEachIndexed { i, s ->
            numReg.findAll(s).forEach { m ->
                val ham = m.value
                // The 8-digit threshold counts real digits before OCR mapping.
                if (ham.count { it.isDigit() } >= 8) {
                    val t = rakamlastir(ham).filter { it.isDigit() }
                    // Every 11-digit and 10-digit window that passes its checksum is added. One
                    // match can therefore yield several candidates, and repeated numbers yield
                    // duplicates.
                    for (u in listOf(11,10)) {
                        if (t.length < u) continue
                        for (j in 0..(t.length-u)) {
                            val f = t.substring(j, j+u)
                            if ((u==10 && vknGecerli(f)) || (u==11 && tcknGecerli(f))) {
                                // Looks for a label before the match on the same line, and
                                // otherwise anywhere in the previous line.
                                val etiket = numaraEtiketi(normalleri[i], m.range.first)
                                    ?: if (i>0) numaraEtiketi(normalleri[i-1], normalleri[i-1].length) else null
                                adaylar += Aday(f, i, etiket)
                            }
                        }
                    }
                }
            }
        }
        // Chooses by label tag and length first, then any labelled candidate, then any 10-digit
        // one, then the first found. Candidates are in line order, so earlier lines win.
        val secilen = adaylar.firstOrNull { it.etiket=="" && it.no.length==10 }
            ?: adaylar.firstOrNull { it.etiket=="" && it.no.length==11 }
            ?: adaylar.firstOrNull { it.etiket != null }
            ?: adaylar.firstOrNull { it.no.length==10 }
            ?: adaylar.firstOrNull()
        // The number counts as certain when it is labelled or when every candidate is the same
        // number.
        val numara: Alan? = secilen?.let { Alan(it.no, it.etiket != null || adaylar.map{a->a.no}.toSet().size==1) }
        val tckNumara = adaylar.any { it.no.length==11 } && adaylar.none { it.no.length==10 }

        // ── UNVAN ──
        val etvKres = ETIKET_UNVAN.filter { !it.startsWith("") }
        val etvKel = ETIKET_UNVAN.filter { it.startsWith("") }
        var unvan: Alan? = null; var soyadSupheli = false
        // The first label group may gather up to 2 following lines. The second gathers 1 line and
        // needs a multi-part value, and it is only tried when the first finds nothing.
        val uRes = etiketDegeri(satirlar, normalleri, etvKres, 2, false)
        val uKel = if (uRes==null) etiketDegeri(satirlar, normalleri, etvKel, 1, true) else null
        val ham = uRes ?: uKel
        if (ham != null) {
            val d = unvanTemizle(ham.first)
            if (d.length>=3) {
                unvan = Alan(d, true)
                soyadSupheli = etvKel.any { normalleri[ham.second].contains(it) } && etvKres.none { normalleri[ham.second].contains(it) } && etiketDegeri(satirlar, normalleri, etvKres, 2, false)==null
            }
        }
        if (unvan==null) {
            // etiket yoksa: şirket kalıbına uyan en uzun satır
            val sirketler = satirlar.indices.filter { SIRKET.containsMatchIn(buyuk(satirlar[it])) && !etiketMi(normalleri[it]) && !normalleri[it].contains("VERGI DAIRESI") }
            val enUzun = sirketler.maxByOrNull { satirlar[it].length }
            if (enUzun != null) {
                var d = satirlar[enUzun]
                val onceki = satirlar.getOrNull(enUzun-1)
                // Prepends the previous line when it looks like a continuation of the name. It
                // must be all caps, without digits, 4 to 60 characters long, and not a label,
                // company, address or VERGI line.
                if (onceki != null && !etiketMi(normalleri[enUzun-1]) && onceki==buyuk(onceki) && onceki.none{it.isDigit()} && !SIRKET.containsMatchIn(buyuk(onceki)) && onceki.length in 4..60 && !ADRES_IPUCU.containsMatchIn(buyuk(onceki)) && !normalleri[enUzun-1].contains("VERGI")) { d = "$onceki $d" }
                unvan = Alan(unvanTemizle(d), false)
            }
        }

        // ── VERGİ DAİRESİ ──
        var vd: Alan? = null
        etiketDegeri(satirlar, normalleri, ETIKET_VD, 1, false)?.let { r ->
            val v = vdTemizle(r.first)
            // A labelled tax office is rejected if it contains any digit.
            if (v.length>=3 && v.none{it.isDigit()}) vd = Alan(v, true)
        }
        if (vd==null) {
            // The lazy group takes the 3 to 40 characters before the first "VERGI DAIRESI" or
            // "V.D.", so "KADIKOY VERGI DAIRESI" gives "KADIKOY". The original line is then cut at
            // that index.
            val vdReg = Regex("^(.{3,40}?)\\s+(VERGI DAIRESI|V\\.\\s?D\\.?)")
            for (i in normalleri.indices) {
                val m = vdReg.find(normalleri[i]) ?: continue
                val v = vdTemizle(satirlar[i].substring(0, m.groups[1]!!.range.last+1))
                if (v.length>=3 && v.none{it.isDigit()} && !katla(v).contains("GELIR IDARESI")) { vd = Alan(v, false); break }
            }
        }

        // ── ADRES + il/ilçe ──
        var adres: Alan? = null
        // Needs at least 6 raw characters before cleaning, and may draw on up to 3 following
        // lines.
        etiketDegeri(satirlar, normalleri, ETIKET_ADRES, 3, false)?.also { r ->
            if (r.first.length>=6) adres = Alan(adresTemizle(r.first), true)
        }
        if (adres==null) {
            // Starts from the first line with an address hint that is neither a label nor a
            // company line.
            val tohum = satirlar.indices.filter { ADRES_IPUCU.containsMatchIn(buyuk(satirlar[it])) && !etiketMi(normalleri[it]) && !SIRKET.containsMatchIn(buyuk(satirlar[it])) }
            if (tohum.isNotEmpty()) {
                val parca = mutableListOf(satirlar[tohum[0]])
                var s = tohum[0]+1
                while (s<satirlar.size && parca.size<3) {
                    if (etiketMi(normalleri[s])) break
                    // Extends the address by up to two more lines that carry a hint, a slash or a
                    // province name. It stops at any label line.
                    if (ADRES_IPUCU.containsMatchIn(buyuk(satirlar[s])) || satirlar[s].contains('/') || IL_K.keys.any{k-> normalleri[s].contains(k)}) { parca += satirlar[s]; s++ }
                    else break
                }
                adres = Alan(adresTemizle(parca.joinToString(" ")), false)
            }
        }
        var il: Alan? = null; var ilce: Alan? = null
        val adresTxt = adres?.deger ?: ""
        var ref = ilIlceBul(adresTxt)
        // Falls back to the full text, and the result is then forced to uncertain.
        if (ref==null) ilIlceBul(satirlar.joinToString(" "))?.let { ref = it.copy(third = false) }
        // The province is certain only when ilIlceBul says so and the address itself came from a
        // label. The district is always uncertain and is dropped when empty.
        ref?.let { (i, ic, emin) -> il = Alan(i, emin && adres?.emin==true); if (ic.isNotEmpty()) ilce = Alan(ic, false) }

        return Sonuc(
            unvan, numara, vd, adres, il, ilce,
            sahis = soyadSupheli || tckNumara || (secilen?.no?.length==11)
        )
    }

    private fun etiketDegeri(satirlar: List<String>, normalleri: List<String>, etiketler: List<String>, belliSayi: Int, birden: Boolean): Pair<String,Int>? {
        for (i in satirlar.indices) {
            val d = etiketSonrasi(satirlar[i], etiketler)
            if (d != null) {
                // A value on the same line is used if it has at least 2 characters and is not
                // itself a label.
                if (d.length>=2 && !etiketMi(katla(d))) return Pair(d, i)
                val acc = mutableListOf<String>()
                var s = i+1
                while (s<satirlar.size && acc.size<belliSayi) {
                    val bit = sonrakiEtiket(normalleri[s], 0)
                    val bit2 = minOf(bit, satirlar[s].length)
                    val p = satirlar[s].substring(0, bit2).trim(*charArrayOf())
                    if (p.length>=2) acc += p
                    // A label inside a continuation line ends the collection after its prefix is
                    // kept.
                    if (bit < normalleri[s].length) break
                    s++
                }
                // With birden set, the joined text must split into at least two pieces.
                if (acc.isNotEmpty()) { val dd = acc.joinToString(" "); if (!birden || dd.trim().split(Regex("")).size>=2) return Pair(dd, i) }
            }
        }
        return null
    }

    fun ilIlceBul(s: String): Triple<String,String,Boolean>? {
        if (s.isBlank()) return null
        val buyuk = buyuk(s)
        // Uses the last pattern match and tries each of its two groups as the province.
        Regex("").findAll(buyuk).lastOrNull()?.let { m->
            (IL_K[katla(m.groupValues[2])])?.let { return Triple(it, m.groupValues[1].trim(*charArrayOf()), true) }
            (IL_K[katla(m.groupValues[1])])?.let { return Triple(it, m.groupValues[2], true) }
        }
        val k = katla(buyuk)
        var son: Pair<Int,String>? = null
        // Fallback: the province name whose last occurrence comes latest wins.
        for ((k2, al) in IL_K) {
            Regex("" + k2 + "").findAll(k).lastOrNull()?.let { m->
                if (son==null || m.range.first>son!!.first) son = Pair(m.range.first, al)
            }
        }
        son?.let {
            val sl = k.substring(0, it.first).trim()
            // The district is the last letters-only word of at least 3 characters before the
            // province, unless that word is in the excluded set.
            val parca = Regex("").split(sl).lastOrNull { it.length>=3 && it.all{it.isLetter()} } ?: ""
            val ilceOrig = if (parca.isNotEmpty() && parca !in setOf("","","","","","","","","","")) {
                val idx = k.substring(0, it.first).lastIndexOf(parca)
                // The folded index is mapped back onto the uppercase text.
                buyuk.substring(idx, idx + parca.length)
            } else ""
            return Triple(it.second, ilceOrig, false)
        }
        return null
    }

    private fun unvanTemizle(s: String): String {
        var d = s.replace(Regex(""), " ").trim(*charArrayOf())
        d = d.replace(Regex(""), " ")
        // Capped at 250 characters.
        return d.take(250)
    }
    private fun vdTemizle(s: String): String {
        var d = buyuk(s).trim(*charArrayOf()).replace(Regex(""), "")
        d = d.replace(Regex(""), "")
        d = d.replace(Regex(""), "")
        return d.trim(*charArrayOf())
    }
    private fun adresTemizle(s: String): String {
        var d = s.replace('|', ' ').replace(Regex(""), " ").trim(*charArrayOf())
        while (true) {
            val son = d.substringAfterLast(' ', "")
            // Repeatedly drops a trailing token of 1 or 2 letters unless its folded form is in the
            // set, stopping at the first token that fails.
            if (son.isNotEmpty() && son.length<=2 && son.all{it.isLetter()} && katla(son) !in setOf("","","","")) d = d.substringBeforeLast(son).trimEnd()
            else break
        }
        return d.take(250)
    }
}
