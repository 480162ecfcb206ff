/*
 * Checks the two static lookups against fixed expectations. For portals, a known seller–buyer pair
 * wins over the seller's own entry, and codes match in any case. Any other buyer falls back to the
 * seller's entry, and unknown sellers get a generic one. For pricing, the tier ids, their order
 * and their quotas stay the same everywhere, while only the prices change by country.
 */
package com.ixdania.pocket.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * The static tables: [OfficialPortalDirectory]'s corridors and per-seller entries, and
 * [CanonicalPricingCatalog]'s tiers per country.
 */
class CatalogsTest {

    @Test
    fun corridorPairsComeBeforeTheSellerEntry() {
        // The pair is ordered: TN then IT gives TN_IT, with the seller's portal as primary and the
        // buyer's as secondary. Swapping the arguments swaps both roles and gives IT_TN.
        val tnIt = OfficialPortalDirectory.forCorridor("tn", "it")
        assertEquals("TN_IT", tnIt.countryCode)
        assertEquals("https://www.elfatoora.tn", tnIt.primaryUrl)
        assertEquals("https://ivaservizi.agenziaentrate.gov.it/portale/", tnIt.secondaryUrl)

        val itTn = OfficialPortalDirectory.forCorridor("IT", "TN")
        assertEquals("IT_TN", itTn.countryCode)
        assertEquals("https://ivaservizi.agenziaentrate.gov.it/portale/", itTn.primaryUrl)
        assertEquals("https://tej.finances.gov.tn", itTn.secondaryUrl)

        // Every buyer that forms no known pair falls back to the TN seller entry, whether foreign,
        // the seller itself, blank, empty or null.
        for (buyer in listOf("FR", "tn", " ", "", null)) {
            val tn = OfficialPortalDirectory.forCorridor("TN", buyer)
            assertEquals("TN", tn.countryCode)
            assertEquals("https://tej.finances.gov.tn", tn.secondaryUrl)
        }
        // Unlike TN's own entry, IT's own entry has no secondary portal.
        val it = OfficialPortalDirectory.forCorridor("IT", "FR")
        assertEquals("IT", it.countryCode)
        assertNull(it.secondaryUrl)
    }

    @Test
    fun unknownSellerGetsGenericEntryWithUppercasedCode() {
        // The generic entry still reports the caller's code, uppercased.
        val de = OfficialPortalDirectory.forCorridor("de", "TN")
        assertEquals("DE", de.countryCode)
        assertEquals("https://tax-corridors.example/corridors", de.primaryUrl)
        assertNull(de.secondaryUrl)
        // A null buyer still resolves a listed seller, given in lower case.
        assertEquals("https://fatoora.zatca.gov.sa", OfficialPortalDirectory.forCorridor("sa", null).primaryUrl)
    }

    @Test
    fun fiveTiersInOrderWithCountryPricesAndUppercasedCode() {
        // Lower-case input finds the same tiers as upper case.
        val tn = CanonicalPricingCatalog.tiersForCountry("tn")
        assertEquals(listOf("nano", "solo", "pro", "cabinet", "enterprise"), tn.map { it.id })
        assertEquals(listOf("0", "29 TND/mois", "160 TND/mois", "650 TND/mois", "Sur devis"), tn.map { it.priceDisplay })
        assertEquals("https://pricing-portal.example/checkout?plan=solo&country=TN", tn[1].checkoutUrl)
        assertEquals("https://pricing-portal.example/contact?plan=enterprise&country=TN", tn[4].checkoutUrl)

        val ma = CanonicalPricingCatalog.tiersForCountry("MA")
        assertEquals(listOf("0", "79 MAD/mois", "350 MAD/mois", "1 290 MAD/mois", "Sur devis"), ma.map { it.priceDisplay })

        // A country without its own prices gets the euro list, with the same ids in the same
        // order.
        val other = CanonicalPricingCatalog.tiersForCountry("fr")
        assertEquals(listOf("nano", "solo", "pro", "cabinet", "enterprise"), other.map { it.id })
        assertEquals(listOf("0", "9 €/mois", "49 €/mois", "199 €/mois", "Sur devis"), other.map { it.priceDisplay })
        // Quotas do not depend on the country.
        assertEquals(tn.map { it.quotaDocs }, other.map { it.quotaDocs })
        assertEquals("https://pricing-portal.example/checkout?plan=nano&country=FR", other[0].checkoutUrl)
    }
}
