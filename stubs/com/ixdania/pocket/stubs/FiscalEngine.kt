/*
 * Stand-in for the Pocket API (not the real server): the fiscal engine behind PocketApiServer.
 * It reads an invoice text (amount, currency, parties' tax ids, countries, description),
 * computes the figures in minor units, lists the compliance alerts and writes the XML artifacts.
 * Written from the app's callers; the rates and treaties below are this stand-in's own table.
 */
package com.ixdania.pocket.stubs

import java.math.BigDecimal
import java.security.MessageDigest

/** One country the stand-in knows: currency, VAT, withholding on non-residents, e-invoice format. */
internal class Country(
    val code: String, val name: String, val currency: String, val vatBp: Int, val domesticWhtBp: Int,
    val formatId: String, val formatLabel: String, val xmlRoot: String,
    val statute: String, val portal: String, val idLabel: String, val words: String,
)

internal val COUNTRIES: Map<String, Country> = listOf(
    Country(
        "TN", "Tunisie", "TND", 1900, 1500, "TEIF_V1_8_8", "TEIF v1.8.8", "TEIF",
        "LF 2026 Art. 53", "TTN El Fatoora / TEJ", "matricule fiscal (MF)",
        "tunisia|tunisie|tunisian|tunisienne",
    ),
    Country(
        "IT", "Italie", "EUR", 2200, 3000, "FATTURAPA_V1_2_2", "FatturaPA v1.2.2", "FatturaElettronica",
        "DPR 633/1972 Art. 21", "SdI — Agenzia delle Entrate", "Partita IVA",
        "italy|italie|italia|italian|italienne",
    ),
    Country(
        "FR", "France", "EUR", 2000, 2500, "FACTURX_EN16931", "Factur-X EN 16931", "CrossIndustryInvoice",
        "CGI Art. 289 bis", "Chorus Pro / PDP", "numéro de TVA (FR + SIREN)",
        "france|french|française",
    ),
    Country(
        "MA", "Maroc", "MAD", 2000, 1000, "MA_DGI_ICE", "Facture DGI (ICE)", "FactureDGI",
        "CGI Maroc Art. 145", "DGI Simpl", "ICE (15 chiffres)",
        "morocco|maroc|moroccan|marocaine",
    ),
    Country(
        "SA", "Arabie saoudite", "SAR", 1500, 1500, "ZATCA_UBL_2_1", "UBL 2.1 ZATCA", "Invoice",
        "ZATCA E-Invoicing Regulation", "ZATCA Fatoora", "numéro de TVA (15 chiffres, 3…3)",
        "saudi arabia|arabie saoudite|saudi|ksa",
    ),
    Country(
        "AE", "Émirats arabes unis", "AED", 500, 0, "PINT_AE", "Peppol PINT-AE", "Invoice",
        "Federal Decree-Law No. 8/2017", "FTA EmaraTax", "TRN (15 chiffres)",
        "united arab emirates|émirats arabes unis|emirats|émirats|uae|dubai",
    ),
    Country(
        "EG", "Égypte", "EGP", 1400, 2000, "ETA_EINVOICE", "ETA eInvoice", "Document",
        "Loi 206/2020", "ETA e-Invoicing", "numéro fiscal (9 chiffres)",
        "egypt|égypte|egypte|egyptian",
    ),
).associateBy { it.code }

/** Double-tax treaty of a corridor (either direction) with its rate on service fees. */
internal class Treaty(val name: String, val rateBp: Int)

internal val TREATIES: Map<Set<String>, Treaty> = mapOf(
    setOf("TN", "IT") to Treaty("Convention fiscale Tunisie–Italie 1979", 500),
    setOf("TN", "FR") to Treaty("Convention fiscale Tunisie–France", 500),
    setOf("MA", "FR") to Treaty("Convention fiscale Maroc–France", 500),
    setOf("TN", "SA") to Treaty("Convention fiscale Tunisie–Arabie saoudite", 1000),
)

/** A tax id found in the text: [range] is what it covers, [normalized] its canonical writing. */
internal class TaxId(
    val country: String,
    val range: IntRange,
    val raw: String,
    val normalized: String,
    val valid: Boolean,
)

/** Severity, code, message and correction of one compliance finding. */
internal class Alert(val severity: String, val code: String, val message: String, val correction: String)

/** What the text says, resolved against the countries given by the request. */
internal class Analysis(
    val seller: Country,
    val buyer: Country?,
    val sellerId: TaxId?,
    val buyerId: TaxId?,
    val ids: List<TaxId>,
    val amountMinor: Long,
    val amountEnd: Int,
    val currency: String,
    val currencyFound: Boolean,
    val description: String,
    val counterpartyName: String,
) {
    val corridor: String get() = buyer?.let { "${seller.code}_${it.code}" } ?: seller.code
    val corridorLabel: String get() = buyer?.let { "${seller.name} → ${it.name}" } ?: "${seller.name} (national)"
}

/** The invoice figures in minor units of [Analysis.currency]. */
internal class Figures(
    val decimals: Int,
    val ht: Long,
    val vatBp: Int,
    val vat: Long,
    val stamp: Long,
    val ttc: Long,
    val whtBp: Int,
    val wht: Long,
    val net: Long,
    val treaty: Treaty?,
    val domesticWhtBp: Int,
    val whtSaved: Long,
) {
    fun fmt(minor: Long): String = BigDecimal.valueOf(minor, decimals).toPlainString()

    /** Re-checks the formatted figures: HT + TVA + timbre = TTC and TTC − retenue = net. */
    val invariantVerified: Boolean
        get() {
            val v = listOf(ht, vat, stamp, ttc, wht, net).map { BigDecimal(fmt(it)) }
            return (v[0] + v[1] + v[2]).compareTo(v[3]) == 0 && (v[3] - v[4]).compareTo(v[5]) == 0
        }
}

internal fun rate(bp: Int): String = BigDecimal.valueOf(bp.toLong(), 2).toPlainString()

internal fun decimalsOf(currency: String): Int = if (currency == "TND") 3 else 2

/** [minor] × [bp] / 10 000, rounded half up. */
internal fun pct(minor: Long, bp: Int): Long = (minor * bp + 5_000) / 10_000

internal fun sha256Hex(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

/** Luhn check, as used by the Italian Partita IVA and the French SIREN. */
internal fun luhn(digits: String): Boolean = digits.reversed().mapIndexed { i, c ->
    val d = c - '0'
    if (i % 2 == 1) (d * 2).let { if (it > 9) it - 9 else it } else d
}.sum() % 10 == 0

private fun digitsOf(s: String) = s.filter(Char::isDigit)

/** One tax-id shape: its pattern and how a match becomes a [TaxId]. */
private class IdRule(val regex: Regex, val read: (MatchResult) -> TaxId)

private fun MatchResult.id(group: Int, country: String, normalized: String, valid: Boolean): TaxId {
    val g = groups[group]!!
    return TaxId(country, g.range, g.value, normalized, valid)
}

private val ID_RULES = listOf(
    // Tunisian MF: 7 digits, check letter, VAT code, category, 3-digit establishment (1234567A/A/M/000).
    IdRule(Regex("(?iu)\\b\\d{7}\\s?[a-z](?:(?:\\s*[/ -]\\s*[a-z]){2}\\s*[/ -]\\s*\\d{3}|[a-z]{2}\\d{3})\\b")) { m ->
        val letters = m.value.drop(7).filter(Char::isLetter).uppercase()
        val n = "${m.value.take(7)}${letters[0]}/${letters[1]}/${letters[2]}/${m.value.takeLast(3)}"
        m.id(0, "TN", n, letters[0] !in "IOU" && letters[1] in "APBDN" && letters[2] in "MPCNE")
    },
    // Italian Partita IVA: 11 digits (after a label or an IT prefix), the last a Luhn check digit.
    IdRule(
        Regex(
            "(?iu)(?:(?:\\bP\\.?\\s?IVA|\\bpartita\\s+iva|\\bVAT(?:\\s*(?:no\\.?|number|n°))?)\\s*[:#]?\\s*" +
                "\\b((?:IT\\s?)?(?:\\d\\s?){10}\\d)|\\b(IT\\s?(?:\\d\\s?){10}\\d))\\b",
        ),
    ) { m ->
        val group = if (m.groups[1] != null) 1 else 2
        val d = digitsOf(m.groupValues[group])
        m.id(group, "IT", if (m.groupValues[group].startsWith("IT", true)) "IT$d" else d, luhn(d))
    },
    // French VAT number FR + 2-char key + SIREN; a numeric key must equal (12 + 3 × (SIREN mod 97)) mod 97.
    IdRule(Regex("\\bFR\\s?([0-9A-Z]{2})\\s?(\\d{3}\\s?\\d{3}\\s?\\d{3})\\b")) { m ->
        val key = m.groupValues[1]
        val siren = digitsOf(m.groupValues[2])
        val keyOk = key.any { !it.isDigit() } || key.toLong() == (12 + 3 * (siren.toLong() % 97)) % 97
        m.id(0, "FR", "FR$key$siren", luhn(siren) && keyOk)
    },
    IdRule(Regex("(?iu)\\bSIREN\\s*[:#]?\\s*(\\d{3}\\s?\\d{3}\\s?\\d{3})\\b")) { m ->
        digitsOf(m.groupValues[1]).let { m.id(1, "FR", it, luhn(it)) }
    },
    // 15 digits: ICE (Morocco), TRN (UAE, starts 100), Saudi VAT (starts and ends with 3).
    IdRule(Regex("(?iu)(?:\\b(ICE|TRN|VAT|TIN)\\s*(?:n°|no\\.?|number)?\\s*[:#]?\\s*)?\\b(\\d{15})\\b")) { m ->
        val n = m.groupValues[2]
        val country = when {
            m.groupValues[1].equals("ICE", true) -> "MA"
            m.groupValues[1].equals("TRN", true) -> "AE"
            n.startsWith("3") || n.endsWith("3") -> "SA"
            n.startsWith("100") -> "AE"
            else -> "MA"
        }
        val valid = when (country) {
            "SA" -> n.startsWith("3") && n.endsWith("3")
            "AE" -> n.startsWith("100")
            else -> true
        }
        m.id(2, country, n, valid)
    },
    // Egyptian tax registration number: 9 digits, written 123-456-789.
    IdRule(Regex("(?iu)(?:\\b(?:RIN|ETA|tax\\s*reg\\w*(?:\\s*no\\.?)?)\\s*[:#]?\\s*(\\d{3}-?\\d{3}-?\\d{3})|\\b(\\d{3}-\\d{3}-\\d{3}))\\b")) { m ->
        val group = if (m.groups[1] != null) 1 else 2
        val d = digitsOf(m.groupValues[group])
        m.id(group, "EG", "${d.take(3)}-${d.substring(3, 6)}-${d.takeLast(3)}", d.length == 9)
    },
)

/** Every tax id in [text], in reading order, overlaps dropped. */
internal fun findTaxIds(text: String): List<TaxId> {
    val all = ID_RULES.flatMap { rule -> rule.regex.findAll(text).map(rule.read).toList() }.sortedBy { it.range.first }
    val kept = mutableListOf<TaxId>()
    for (id in all) if (kept.none { it.range.last >= id.range.first && id.range.last >= it.range.first }) kept += id
    return kept
}

private const val NUM = "\\d{1,3}(?:[ \\u00A0.,']\\d{3})+(?:[.,]\\d{1,3})?|\\d+(?:[.,]\\d{1,3})?"
private const val CUR = "(?iu:\\b(?:TND|EUR|USD|MAD|SAR|AED|EGP|DT|dinars?|euros?|dirhams?|riyals?)\\b|€|\\$)"
private val AMOUNT_THEN_CUR = Regex("(?<![\\d.,])($NUM)\\s?($CUR)")
private val CUR_THEN_AMOUNT = Regex("($CUR)\\s?($NUM)(?!\\d)")
private val BARE_NUMBER = Regex("(?<![\\d.,\\w])($NUM)(?![\\d\\w])")
private val CURRENCY = Regex(CUR)

private val COUNTRY_NAMES = COUNTRIES.values.flatMap { it.words.split('|') }.sortedByDescending { it.length }.joinToString("|")
private val FROM = Regex("(?iu)\\b(?:from|de|du|da|depuis)\\s+(?:la\\s+|l['’]\\s*)?($COUNTRY_NAMES)\\b")
private val TO = Regex("(?iu)(?:\\bto|\\bvers|\\bpour|\\bau|\\baux|(?<!\\w)à)\\s+(?:la\\s+|l['’]\\s*)?($COUNTRY_NAMES)\\b")
private val COUNTRY_PHRASE = Regex(
    "(?iu)(?:(?:\\bfrom|\\bde|\\bdu|\\bda|\\bdepuis|\\bto|\\bvers|\\bpour|\\bau|\\baux|(?<!\\w)à)\\s+(?:la\\s+|l['’]\\s*)?)?\\b(?:$COUNTRY_NAMES)\\b",
)
private const val LABEL = "MF|M\\.F\\.?|P\\.?\\s?IVA|VAT|TVA|ICE|TRN|SIREN|RIN"
private val LABELS = Regex("(?iu)(?:\\b(?:$LABEL|matricule\\s+fiscale?|partita\\s+iva|tax\\s*id|no\\.)|(?<!\\w)n°)(?!\\w)")
private val INVOICE_WORDS = Regex("(?iu)\\b(?:invoice|facture|fattura|factura|inv)\\b")
private val NAME = Regex(
    "(?u)\\b(?iu:client|cliente|buyer|acheteur|customer|to)\\s*:?\\s+((?!(?:$LABEL)\\b)\\p{Lu}[\\p{L}\\d&.'-]*" +
        "(?:\\s+(?!(?:$LABEL)\\b)\\p{Lu}[\\p{L}\\d&.'-]*){0,3})",
)

private fun countryOfWord(word: String): String? =
    COUNTRIES.values.firstOrNull { c -> c.words.split('|').any { it.equals(word, ignoreCase = true) } }?.code

private fun currencyOf(token: String): String = when (token.lowercase()) {
    "dt", "dinar", "dinars" -> "TND"
    "€", "euro", "euros" -> "EUR"
    "$" -> "USD"
    "dirham", "dirhams" -> "MAD"
    "riyal", "riyals" -> "SAR"
    else -> token.uppercase()
}

/**
 * Reads a written number into minor units. A separator followed by other than three digits, or a
 * single one after more than three digits ("1429.000"), is the decimal mark; otherwise it groups
 * thousands ("10.000", "1 200").
 */
internal fun toMinor(number: String, decimals: Int): Long {
    val s = number.filter { it.isDigit() || it == '.' || it == ',' }
    val last = s.indexOfLast { it == '.' || it == ',' }
    val plain = if (last < 0) {
        s
    } else {
        val sep = s[last]
        val mixed = s.any { (it == '.' || it == ',') && it != sep }
        val isDecimal = s.length - last - 1 != 3 || mixed || (s.count { it == sep } == 1 && last > 3)
        if (isDecimal) s.substring(0, last).filter(Char::isDigit) + "." + s.substring(last + 1) else s.filter(Char::isDigit)
    }
    return BigDecimal(plain).setScale(decimals, java.math.RoundingMode.HALF_UP).unscaledValue().toLong()
}

/**
 * Reads [text]. The seller country is [sellerHint], else the "from" country, else the first tax
 * id's; the buyer country is [buyerHint], else the "to" country, else that of a foreign tax id.
 */
internal fun analyse(text: String, sellerHint: String?, buyerHint: String?): Analysis {
    val ids = findTaxIds(text)
    val sellerCode = sellerHint?.trim()?.uppercase()?.ifEmpty { null }
        ?: FROM.find(text)?.let { countryOfWord(it.groupValues[1]) }
        ?: ids.firstOrNull()?.country ?: "TN"
    val seller = COUNTRIES[sellerCode] ?: throw IllegalArgumentException("Pays vendeur non pris en charge : $sellerCode")
    val buyerCode = buyerHint?.trim()?.uppercase()?.ifEmpty { null }
        ?: TO.find(text)?.let { countryOfWord(it.groupValues[1]) }
        ?: ids.firstOrNull { it.country != seller.code }?.country
    val buyer = buyerCode?.takeIf { it != seller.code }?.let {
        COUNTRIES[it] ?: throw IllegalArgumentException("Pays acheteur non pris en charge : $it")
    }
    val sellerId = ids.firstOrNull { it.country == seller.code }
    val buyerId = ids.firstOrNull { it !== sellerId && it.country == (buyer?.code ?: seller.code) }

    // Tax ids are blanked out (same length) so that their digits never read as an amount.
    val masked = StringBuilder(text).apply { ids.forEach { id -> id.range.forEach { setCharAt(it, ' ') } } }.toString()
    val pair = listOfNotNull(AMOUNT_THEN_CUR.find(masked), CUR_THEN_AMOUNT.find(masked)).minByOrNull { it.range.first }
    val numberFirst = pair?.groupValues?.get(1)?.first()?.isDigit() == true
    val bare = if (pair == null) BARE_NUMBER.findAll(masked).maxByOrNull { toMinor(it.value, 3) } else null
    val number = pair?.groups?.get(if (numberFirst) 1 else 2) ?: bare?.groups?.get(1)
    val curToken = pair?.groupValues?.get(if (numberFirst) 2 else 1) ?: CURRENCY.find(masked)?.value
    val amountRange = pair?.range ?: bare?.range
    val currency = curToken?.let(::currencyOf) ?: seller.currency
    val amountMinor = number?.let { toMinor(it.value, decimalsOf(currency)) } ?: 0L

    val nameMatch = NAME.findAll(text).firstOrNull { countryOfWord(it.groupValues[1]) == null }
    var rest = StringBuilder(masked).apply { amountRange?.forEach { setCharAt(it, ' ') } }.toString()
    nameMatch?.let { m -> rest = rest.replaceRange(m.range, " ".repeat(m.value.length)) }
    val description = rest.replace(COUNTRY_PHRASE, " ").replace(LABELS, " ").replace(INVOICE_WORDS, " ")
        .replace(CURRENCY, " ").replace(Regex("[\\s,;:|/()\\[\\]-]+"), " ").trim(' ', '.', '-', '#')
    return Analysis(
        seller = seller,
        buyer = buyer,
        sellerId = sellerId,
        buyerId = buyerId,
        ids = ids,
        amountMinor = amountMinor,
        amountEnd = number?.range?.last?.plus(1) ?: -1,
        currency = currency,
        currencyFound = curToken != null,
        description = description,
        counterpartyName = nameMatch?.groupValues?.get(1).orEmpty(),
    )
}

/**
 * HT is the amount read. TVA at the seller's rate; the 1.000 TND stamp on Tunisian TND invoices;
 * withholding: 1.5 % of HT + TVA on Tunisian domestic invoices from 1 000 TND, otherwise the
 * buyer's (payer's) rate on HT for foreign sellers, capped by the corridor's treaty when it is lower.
 */
internal fun compute(a: Analysis): Figures {
    val ht = a.amountMinor
    val vat = pct(ht, a.seller.vatBp)
    val stamp = if (a.seller.code == "TN" && a.currency == "TND" && ht > 0) 1_000L else 0L
    val ttc = ht + vat + stamp
    val domestic = a.buyer?.domesticWhtBp ?: 0
    val treaty = a.buyer?.let { TREATIES[setOf(a.seller.code, it.code)] }?.takeIf { it.rateBp < domestic }
    val (whtBp, base) = when {
        a.buyer == null && a.seller.code == "TN" && a.currency == "TND" && ht + vat >= 1_000_000 -> 150 to ht + vat
        a.buyer == null -> 0 to 0L
        treaty != null -> treaty.rateBp to ht
        else -> domestic to ht
    }
    val wht = pct(base, whtBp)
    return Figures(
        decimals = decimalsOf(a.currency),
        ht = ht,
        vatBp = a.seller.vatBp,
        vat = vat,
        stamp = stamp,
        ttc = ttc,
        whtBp = whtBp,
        wht = wht,
        net = ttc - wht,
        treaty = treaty,
        domesticWhtBp = domestic,
        whtSaved = treaty?.let { pct(ht, domestic - it.rateBp) } ?: 0L,
    )
}

/** The audit rules shared by scan-talk (alerts), firewall-audit (issues) and auto-fix (what it fixes). */
internal fun auditAlerts(a: Analysis, f: Figures): List<Alert> = buildList {
    if (a.amountEnd < 0 || a.amountMinor == 0L) {
        add(Alert("HIGH", "AMOUNT_MISSING", "Aucun montant détecté dans le texte.", "Indiquez le montant HT, ex. « 1200 ${a.currency} »."))
    } else if (!a.currencyFound) {
        add(
            Alert(
                "MEDIUM", "CURRENCY_MISSING",
                "Devise absente : ${a.currency} (devise du vendeur, ${a.seller.name}) appliquée.",
                "Écrivez « ${f.fmt(f.ht)} ${a.currency} ».",
            ),
        )
    }
    val sid = a.sellerId
    when {
        sid == null -> add(
            Alert("HIGH", "SELLER_TAX_ID_MISSING", "Identifiant fiscal du vendeur absent : ${a.seller.idLabel}.", "Ajoutez le ${a.seller.idLabel} du vendeur."),
        )
        !sid.valid -> add(
            Alert("HIGH", "SELLER_TAX_ID_INVALID", "${a.seller.idLabel} du vendeur invalide : ${sid.normalized}.", "Vérifiez le numéro (format et clé de contrôle)."),
        )
    }
    val bid = a.buyerId
    val buyer = a.buyer
    when {
        buyer != null && bid == null -> add(
            Alert("MEDIUM", "BUYER_TAX_ID_MISSING", "Identifiant fiscal du client (${buyer.name}) absent : ${buyer.idLabel}.", "Ajoutez le ${buyer.idLabel} du client."),
        )
        bid != null && !bid.valid -> add(
            Alert("HIGH", "BUYER_TAX_ID_INVALID", "Identifiant fiscal du client invalide : ${bid.normalized}.", "Vérifiez le numéro (format et clé de contrôle)."),
        )
    }
    a.ids.filter { it.raw != it.normalized }.forEach {
        add(Alert("LOW", "TAX_ID_FORMAT", "Identifiant fiscal mal écrit : « ${it.raw} ».", "Écrivez « ${it.normalized} »."))
    }
    f.treaty?.let { t ->
        add(
            Alert(
                "MEDIUM", "WHT_TREATY_RATE",
                "Retenue à la source : taux interne ${rate(f.domesticWhtBp)} % ramené à ${rate(t.rateBp)} % par la ${t.name} " +
                    "(économie ${f.fmt(f.whtSaved)} ${a.currency}).",
                "Joignez l'attestation de résidence fiscale (certificat de recouvrement de la retenue).",
            ),
        )
    }
    if (a.description.isBlank()) {
        add(Alert("LOW", "DESCRIPTION_MISSING", "Nature de la prestation absente.", "Décrivez la prestation (ex. « conseil IT »)."))
    }
}

private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/** A flat XML document: [root] with attributes and one element per field. */
internal fun xmlDoc(root: String, attrs: List<Pair<String, String>>, fields: List<Pair<String, String>>): String = buildString {
    append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<").append(root)
    attrs.forEach { (k, v) -> append(' ').append(k).append("=\"").append(esc(v)).append('"') }
    append(">\n")
    fields.forEach { (k, v) -> append("  <").append(k).append('>').append(esc(v)).append("</").append(k).append(">\n") }
    append("</").append(root).append(">\n")
}

/** The seller country's statutory XML holding the parties and every computed figure. */
internal fun invoiceXml(a: Analysis, f: Figures, docRef: String, issueDate: String): String = xmlDoc(
    a.seller.xmlRoot,
    listOf("format" to a.seller.formatId, "docRef" to docRef, "issueDate" to issueDate),
    listOf(
        "SellerCountry" to a.seller.code,
        "SellerTaxId" to a.sellerId?.normalized.orEmpty(),
        "BuyerCountry" to (a.buyer?.code ?: a.seller.code),
        "BuyerName" to a.counterpartyName,
        "BuyerTaxId" to a.buyerId?.normalized.orEmpty(),
        "Description" to a.description,
        "Currency" to a.currency,
        "AmountHT" to f.fmt(f.ht),
        "VatRate" to rate(f.vatBp),
        "VatAmount" to f.fmt(f.vat),
        "StampDuty" to f.fmt(f.stamp),
        "AmountTTC" to f.fmt(f.ttc),
        "WithholdingRate" to rate(f.whtBp),
        "WithholdingAmount" to f.fmt(f.wht),
        "NetPayable" to f.fmt(f.net),
    ),
)
