/*
 * Builds the five-tier price list for a country code. The code is uppercased, then one when picks
 * localized monthly price strings for Solo, Pro and Cabinet, with euro prices for any unmatched
 * code. Nano and Enterprise show the same price text in every country. Each tier's URL carries its
 * plan id and the uppercased code.
 */
package com.ixdania.pocket.data

object CanonicalPricingCatalog {
    /**
     * Accepts any string without validation: "ma" becomes "MA" and gives Solo "79 MAD/mois", while
     * an empty or unknown code gets the euro prices and still appears, uppercased, in every URL.
     */
    fun tiersForCountry(countryCode: String): List<CanonicalTier> {
        // Matching against the country codes is case-insensitive only because of this step.
        val code = countryCode.uppercase()
        // Localized display prices per country.
        val (solo, pro, cabinet) = when (code) {
            "TN" -> Triple("29 TND/mois", "160 TND/mois", "650 TND/mois")
            "MA" -> Triple("79 MAD/mois", "350 MAD/mois", "1 290 MAD/mois")
            "AE" -> Triple("49 AED/mo", "189 AED/mo", "690 AED/mo")
            "SA" -> Triple("49 SAR/mo", "189 SAR/mo", "690 SAR/mo")
            "EG" -> Triple("190 EGP/mo", "850 EGP/mo", "2 900 EGP/mo")
            else -> Triple("9 €/mois", "49 €/mois", "199 €/mois")
        }

        // Returns a new list on each call, in the fixed order nano, solo, pro, cabinet,
        // enterprise; only Enterprise links to a contact page instead of checkout.
        return listOf(
            CanonicalTier(
                id = "nano",
                name = "Nano",
                priceDisplay = "0",
                quotaDocs = "10 docs/mois",
                summary = "Découverte déterministe TEIF / TD17 / ZATCA + FiscLink QR.",
                checkoutUrl = "https://pricing-portal.example/checkout?plan=nano&country=$code"
            ),
            CanonicalTier(
                id = "solo",
                name = "Solo",
                priceDisplay = solo,
                quotaDocs = "100 docs/mois",
                summary = "Indépendants & PME : Scan & Talk, Pare-Feu WhatsApp/Telegram, TEJ & XML prêt XAdES.",
                checkoutUrl = "https://pricing-portal.example/checkout?plan=solo&country=$code"
            ),
            CanonicalTier(
                id = "pro",
                name = "Pro",
                priceDisplay = pro,
                quotaDocs = "500 docs/mois",
                summary = "PME exportatrices multi-corridors (IT-TN, TN-FR, MA-FR, TN-SA) + audit DTT.",
                checkoutUrl = "https://pricing-portal.example/checkout?plan=pro&country=$code"
            ),
            CanonicalTier(
                id = "cabinet",
                name = "Cabinet",
                priceDisplay = cabinet,
                quotaDocs = "2 500 docs poolés (≤30 dossiers)",
                summary = "Experts-comptables & fiduciaires : multi-dossiers clients + console Cabinet.",
                checkoutUrl = "https://pricing-portal.example/checkout?plan=cabinet&country=$code"
            ),
            CanonicalTier(
                id = "enterprise",
                name = "Enterprise",
                priceDisplay = "Sur devis",
                quotaDocs = "10 000 docs/mois",
                summary = "Connecteurs ERP sur mesure, SLA dédié et déploiement souverain.",
                checkoutUrl = "https://pricing-portal.example/contact?plan=enterprise&country=$code"
            )
        )
    }
}
