/*
 * Translates three-letter country codes into Turkish country names, and matches free text against
 * a fixed list of accepted country names. mrzUyruk cleans a code and looks it up in the private
 * ISO3 map. bul and gecerli work only against the GIB list: bul maps loose input onto a list
 * entry, and gecerli tests an exact spelling. The object holds only read-only collections built
 * once, so no call depends on another and no order of calls is required.
 */
package co.cyvavio.arsivfatura

/**
 * Singleton with no mutable state, so every lookup is a pure read of the collections below.
 */
object Ulkeler {

    /**
     * Keys are upper-case codes, and the map lookup is exact and case-sensitive, which is why
     * mrzUyruk upper-cases its input first. Several keys share one name: "D" and "DEU" both give
     * "Almanya", "ROM" and "ROU" both give "Romanya", and six GB-prefixed codes all give "Birleşik
     * Krallik". Going from a name back to a code is therefore not one-to-one.
     */
    private val ISO3: Map<String, String> = mapOf(
        "AFG" to "Afganistan", "AGO" to "Angola", "ALB" to "Arnavutluk",
        "AND" to "Andorra", "ARE" to "Birleşik Arap Emirli", "ARG" to "Arjantin",
        "ARM" to "Ermenistan", "AUS" to "Avustralya", "AUT" to "Avusturya",
        "AZE" to "Azerbeycan-Nahçivan", "BDI" to "Burundi", "BEL" to "Belçika",
        "BEN" to "Benin", "BFA" to "Burkina Faso", "BGD" to "Bangladeş",
        "BGR" to "Bulgaristan", "BHR" to "Bahreyn", "BHS" to "Bahamalar",
        "BIH" to "Bosna-Hersek", "BLR" to "Beyaz Rusya", "BOL" to "Bolivya",
        "BRA" to "Brezilya", "BRB" to "Barbados", "BRN" to "Brunei",
        "BTN" to "Bhutan", "BWA" to "Bostvana", "CAN" to "Kanada",
        "CHE" to "İsviçre", "CHL" to "Şili", "CHN" to "Çin Halk Cumhuriyeti",
        "CIV" to "Fildişi Sahili", "CMR" to "Kamerun", "COD" to "Kongo (Demokratik Cu)",
        "COG" to "Kongo", "COL" to "Kolombiya", "CPV" to "Cape Verde",
        "CRI" to "Kosta Rika", "CUB" to "Küba", "CYP" to "Kibris Rum Kesimi",
        "CZE" to "Çek Cumhuriyeti", "D" to "Almanya", "DEU" to "Almanya",
        "DJI" to "Cibuti", "DNK" to "Danimarka", "DOM" to "Dominik Cumhuriyeti",
        "DZA" to "Cezayir", "ECU" to "Ekvator", "EGY" to "Misir",
        "ERI" to "Eritre", "ESP" to "İspanya", "EST" to "Estonya",
        "ETH" to "Etiyopya", "FIN" to "Finlandiya", "FJI" to "Fiji",
        "FRA" to "Fransa", "FRO" to "Faroe Adaları", "GAB" to "Gabon",
        "GBD" to "Birleşik Krallik", "GBN" to "Birleşik Krallik",
        "GBO" to "Birleşik Krallik", "GBP" to "Birleşik Krallik",
        "GBR" to "Birleşik Krallik", "GBS" to "Birleşik Krallik",
        "GEO" to "Gürcistan", "GHA" to "Gana", "GIB" to "Cebeli Tarik",
        "GIN" to "Gine", "GMB" to "Gambiya", "GNB" to "Gine-Bissau",
        "GRC" to "Yunanistan", "GRL" to "Grönland", "GTM" to "Guatemala",
        "GUY" to "Guyana", "HKG" to "Hong Kong", "HND" to "Honduras",
        "HRV" to "Hirvatistan", "HTI" to "Haiti", "HUN" to "Macaristan",
        "IDN" to "Endonezya", "IND" to "Hindistan", "IRL" to "İrlanda",
        "IRN" to "İran", "IRQ" to "Irak", "ISL" to "İzlanda",
        "ISR" to "İsrail", "ITA" to "İtalya", "JAM" to "Jamaika",
        "JOR" to "Ürdün", "JPN" to "Japonya", "KAZ" to "Kazakistan",
        "KEN" to "Kenya", "KGZ" to "Kirgizistan", "KHM" to "Kamboçya",
        "KOR" to "Güney Kore Cumhuriye", "KWT" to "Kuveyt", "LAO" to "Laos",
        "LBN" to "Lübnan", "LBR" to "Liberya", "LBY" to "Libya",
        "LIE" to "Lieshtenstein", "LKA" to "Sri Lanka", "LSO" to "Lesotho",
        "LTU" to "Litvanya", "LUX" to "Lüksemburg", "LVA" to "Letonya",
        "MAC" to "Makao", "MAR" to "Fas", "MCO" to "Monaco",
        "MDA" to "Moldavya", "MDG" to "Madagaskar", "MDV" to "Maldiv Adaları",
        "MEX" to "Meksika", "MKD" to "Makedonya", "MLI" to "Mali",
        "MLT" to "Malta", "MMR" to "Myanmar", "MNE" to "Karadağ",
        "MNG" to "Moğolistan", "MOZ" to "Mozambik", "MRT" to "Moritanya",
        "MUS" to "Mauritius", "MWI" to "Malavi", "MYS" to "Malezya",
        "NAM" to "Namibya", "NER" to "Nijer", "NGA" to "Nijerya",
        "NIC" to "Nikaragua", "NLD" to "Hollanda", "NOR" to "Norveç",
        "NPL" to "Nepal", "NZL" to "Yeni Zelanda", "OMN" to "Umman",
        "PAK" to "Pakistan", "PAN" to "Panama", "PER" to "Peru",
        "PHL" to "Filipinler", "PNG" to "Papua Yeni Gine", "POL" to "Polonya",
        "PRK" to "Kuzey Kore Demokrati", "PRT" to "Portekiz", "PRY" to "Paraguay",
        "PSE" to "Filistin", "QAT" to "Katar", "RKS" to "Kosova",
        "ROM" to "Romanya", "ROU" to "Romanya", "RUS" to "Rusya Federasyonu",
        "RWA" to "Ruanda", "SAU" to "Suudi Arabistan", "SDN" to "Sudan",
        "SEN" to "Senegal", "SGP" to "Singapur", "SLE" to "Sierra Leone",
        "SLV" to "El Salvador", "SMR" to "San Marino", "SOM" to "Somali",
        "SRB" to "Sirbistan", "SUR" to "Surinam", "SVK" to "Slovakya",
        "SVN" to "Slovenya", "SWE" to "İsveç", "SWZ" to "Svaziland",
        "SYR" to "Suriye", "TCD" to "Çad", "TGO" to "Togo",
        "THA" to "Tayland", "TJK" to "Tacikistan", "TKM" to "Türkmenistan",
        "TLS" to "Doğu Timor", "TTO" to "Trinidad Ve Tobago",
        "TUN" to "Tunus", "TUR" to "Türkiye", "TWN" to "Tayvan",
        "TZA" to "Tanzanya (Birleşik C)", "UGA" to "Uganda",
        "UKR" to "Ukrayna", "URY" to "Uruguay",
        "USA" to "Amerika Birleşik Dev", "UZB" to "Özbekistan",
        "VAT" to "Vatikan", "VEN" to "Venezuella", "VNM" to "Vietnam",
        "YEM" to "Yemen", "ZAF" to "Güney Afrika Cumhuri", "ZMB" to "Zambia",
        "ZWE" to "Zimbabve"
    )

    /**
     * Returns null in three cases: a null argument, input that is empty once cleaned, and a code
     * that is not a key of ISO3.
     */
    fun mrzUyruk(kod: String?): String? {
        // The steps run in order: upper-case, then strip trailing '<' characters, then trim
        // whitespace, with a null argument short-circuiting to return null. For example "tur<<"
        // becomes "TUR<<", then "TUR", which maps to "Türkiye". "d<<" ends as "D", which maps to
        // "Almanya".
        val k = kod?.uppercase()?.trimEnd('<')?.trim() ?: return null
        // Input made only of '<' characters, such as "<<<", is emptied by the trimming and returns
        // null here instead of being looked up as an empty key.
        if (k.isEmpty()) return null
        return ISO3[k]
    }

    /**
     * Accepted country names, with "Türkiye" placed first. The order matters to bul, which returns
     * the first entry whose katla form matches. gecerli checks membership against this list
     * exactly as spelled.
     */
    val GIB: List<String> = listOf(
        "Türkiye", "Abd Minor Outlying A",
        "Abd Virjin Adaları", "Afganistan", "Almanya", "Amerika Birleşik Dev", "Amerika Samoasi",
        "Andorra", "Angola", "Anguilla", "Antartika", "Antigua Ve Bermuda", "Arjantin", "Arnavutluk", "Aruba",
        "Avustralya", "Avustralya Okyanusu", "Avusturya", "Azerbeycan-Nahçivan", "Bahamalar", "Bahreyn",
        "Bangladeş", "Barbados", "Belçika", "Belize", "Benin", "Bermuda", "Beyaz Rusya", "Bhutan",
        "Birleşik Arap Emirli", "Birleşik Devletler M", "Birleşik Krallik", "Bismark Archipelago",
        "Bolivya", "Bosna-Hersek", "Bostvana", "Bouvet Adası", "Brezilya", "Brunei", "Bulgaristan",
        "Burkina Faso", "Burma", "Burundi", "Cape Verde", "Cayman Adaları", "Cebeli Tarik", "Ceuta Ve Melilla",
        "Cezayir", "Christmas Adaları", "Cibuti", "Cook Adaları", "Çad",
        "Çeçen Cumhuriyeti", "Çek Cumhuriyeti", "Çin Halk Cumhuriyeti",
        "Dağistan Cumhuriyeti", "Danimarka", "Doğu Timor", "Dominika", "Dominik Cumhuriyeti", "Dubai",
        "Ekvator", "Ekvator Ginesi", "El Salvador", "Endonezya", "Eritre", "Ermenistan", "Estonya", "Etiyopya",
        "Falkland Adaları", "Faroe Adaları", "Fas", "Fiji", "Fildişi Sahili", "Filipinler",
        "Filistin", "Finlandiya", "Fransa", "Fransiz Guyanasi", "Fransiz Güney Toprak", "Fransiz Polinezyasi",
        "Gabon", "Gambiya", "Gana", "Gine", "Gine-Bissau", "Grenada", "Grönland", "Guadelup", "Guam",
        "Guatemala", "Guyana", "Güney Afrika Cumhuri", "Güney Fransiz Toprak",
        "Güney Georgia Ve Gün", "Güney Kore Cumhuriye", "Güney Yemen", "Gürcistan",
        "Haiti", "Heard Adaları Ve Mc", "Hindistan", "Hirvatistan", "Hollanda", "Hollanda Antilleri",
        "Honduras", "Hong Kong", "Irak", "İngiliz Hint Oky.Top", "İngiliz Virgin Adala", "İran",
        "İrlanda", "İspanya", "İsrail", "İsveç", "İsviçre",
        "İşgal Altindaki Fili", "İtalya", "İzlanda", "Jamaika", "Japonya", "Kamboçya",
        "Kamerun", "Kanada", "Karadağ", "Katar", "Kazakistan", "Kenya", "Kibris Rum Kesimi", "Kirgizistan",
        "Kiribati", "Kokos Adaları", "Kolombiya", "Komoro Adaları", "Kongo", "Kongo (Demokratik Cu)",
        "Kosova", "Kosta Rika", "Kutup Bölgeleri", "Kuveyt", "Kuzey Kibris Türk Cu",
        "Kuzey Kore Demokrati", "Kuzey Mariana Adalar", "Kuzey Yemen", "Küba", "Laos", "Lesotho", "Letonya",
        "Liberya", "Libya", "Lieshtenstein", "Litvanya", "Lübnan", "Lüksemburg", "Macaristan",
        "Madagaskar", "Makao", "Makedonya", "Malavi", "Maldiv Adaları", "Malezya", "Mali", "Malta",
        "Marshall Adaları", "Martinik", "Mauritius", "Mayotte", "Meksika", "Melilla", "Mikronezya", "Misir",
        "Moğolistan", "Moldavya", "Monaco", "Montserrat", "Moritanya", "Mozambik", "Myanmar", "Namibya",
        "Nauru", "Nepal", "Nijer", "Nijerya", "Nikaragua", "Niue", "Norfolk Adası", "Norveç",
        "Orta Afrika Cumhuriy", "Özbekistan", "Pakistan", "Palau", "Panama", "Papua Yeni Gine", "Paraguay",
        "Peru", "Pitcairn", "Polonya", "Portekiz", "Reunion", "Romanya", "Ruanda", "Rusya Federasyonu",
        "Samoa (Batı Samoa)", "San Marino", "Sao Tome And Princip", "Senegal", "Septe(Ceuta)",
        "Serbest Bölge (Ba-Bs)", "Seyşel Adaları Ve Ba", "Sierra Leone", "Singapur", "Sirbistan",
        "Slovakya", "Slovenya", "Solomon Adaları", "Somali", "Sri Lanka", "St Vincent Ve Grenad",
        "St. Helena Ve Bağlan", "St. Kitts Ve Nevis", "St. Lucia", "St. Pierre Ve Miquel", "Sudan", "Surinam",
        "Suriye", "Suudi Arabistan", "Svaziland", "Şili", "Tacikistan", "Tanzanya (Birleşik C)",
        "Tayland", "Tayvan", "Togo", "Tokelau", "Tonga", "Trinidad Ve Tobago", "Tunus", "Turks Ve Caicos Adas",
        "Tuvalu", "Türkmenistan", "Uganda", "Ukrayna", "Umman", "Uruguay", "Ürdün", "Vanuatu",
        "Vatikan", "Venezuella", "Vietnam", "Yakutistan", "Yemen", "Yeni Kalodenya Ve Ba", "Yeni Zelanda",
        "Yeni Zelanda Okyanus", "Yugoslavya(Eski Yugo)", "Yugoslavya(Sirbistan)", "Yunanistan", "Zambia",
        "Zimbabve", "Wallis Ve Futuna Ada"
    )

    /**
     * Scans GIB linearly and returns the list's own spelling of the first entry that matches the
     * input after both sides pass through Ayristirici.katla. Returns null when nothing matches.
     * Each call runs katla once on the input and then once per entry until a match is found.
     */
    fun bul(yazi: String): String? {
        // Only the input is trimmed. List entries are compared as written, and none of them has
        // surrounding whitespace.
        val h = Ayristirici.katla(yazi.trim())
        // If katla gives the same result for two entries, the one that comes earlier in GIB is
        // returned.
        for (u in GIB) if (Ayristirici.katla(u) == h) return u
        return null
    }

    /**
     * Unlike bul, this does no trimming and no katla step, so only an exact, case-sensitive list
     * spelling passes. Any non-null result of bul passes, because bul returns an element of GIB.
     */
    fun gecerli(ad: String): Boolean = ad in GIB
}
