/*
 * Maps a seller country code and an optional buyer country code to the portal handoff used for
 * filing an invoice. Both codes are uppercased first, so lowercase input reaches the same branch.
 * Two cross-border corridors, TN selling to IT and IT selling to TN, are checked before the
 * seller-only table, and both fill the secondary label and URL. Every other pair falls through to
 * the seller-only table, where a seller that is not listed gets a generic handoff carrying its own
 * code. Among the seller-only entries, only TN sets the secondary fields.
 */
package com.ixdania.pocket.data

object OfficialPortalDirectory {
    /**
     * Holds no state, so the same inputs always give an equal handoff; forCorridor("tn", "it")
     * yields countryCode TN_IT, while forCorridor("TN", "TN") yields the plain TN entry because
     * the buyer is dropped.
     */
    fun forCorridor(sellerCountry: String, buyerCountry: String?): OfficialPortalHandoff {
        // Kotlin's uppercase() ignores the device locale, so the comparison with the buyer below
        // behaves the same on every device.
        val seller = sellerCountry.uppercase()
        // A blank buyer or one in the seller's own country means no cross-border corridor.
        val buyer = buyerCountry?.uppercase()?.takeIf { it.isNotBlank() && it != seller }

        // The corridor checks must stay before the when block, because the when returns for every
        // seller and anything placed after it could never run.
        if (seller == "TN" && buyer == "IT") {
            return OfficialPortalHandoff(
                countryCode = "TN_IT",
                primaryLabel = "Signer & déposer sur TTN El Fatoora (DigiGo)",
                primaryUrl = "https://www.elfatoora.tn",
                secondaryLabel = "Portail Italie SdI (Autofattura TD17)",
                secondaryUrl = "https://ivaservizi.agenziaentrate.gov.it/portale/",
                signingNote = "Corridor TN → IT : exportez le XML TEIF v1.8.8 (prêt XAdES TunTrust DigiGo) et transmettez le récapitulatif TD17 à votre client italien pour SdI."
            )
        }

        // This is the mirror of the TN to IT corridor: the Italian portal becomes primary and the
        // Tunisian portal becomes secondary.
        if (seller == "IT" && buyer == "TN") {
            return OfficialPortalHandoff(
                countryCode = "IT_TN",
                primaryLabel = "Ouvrir Agenzia delle Entrate (SdI)",
                primaryUrl = "https://ivaservizi.agenziaentrate.gov.it/portale/",
                secondaryLabel = "Portail Tunisie TTN / TEJ",
                secondaryUrl = "https://tej.finances.gov.tn",
                signingNote = "Corridor IT → TN : exportez le XML FatturaPA v1.2.2 pour SdI et partagez le justificatif Convention IT-TN 1979."
            )
        }

        // Reached when the buyer is null, blank, equal to the seller, or outside the two
        // corridors; seller FR with buyer IT ends here as plain FR. The else branch keeps the
        // uppercased seller as countryCode, so an unlisted or empty code is passed through rather
        // than rejected.
        return when (seller) {
            "TN" -> OfficialPortalHandoff(
                countryCode = "TN",
                primaryLabel = "Signer & déposer sur TTN El Fatoora (DigiGo)",
                primaryUrl = "https://www.elfatoora.tn",
                secondaryLabel = "Déclarer Retenue sur Portail TEJ",
                secondaryUrl = "https://tej.finances.gov.tn",
                signingNote = "Tunisie LF 2026 Art. 53 : le fichier XML TEIF v1.8.8 est prêt pour signature XAdES-BES avec votre certificat TunTrust DigiGo."
            )
            "IT" -> OfficialPortalHandoff(
                countryCode = "IT",
                primaryLabel = "Déposer sur Agenzia delle Entrate (SdI)",
                primaryUrl = "https://ivaservizi.agenziaentrate.gov.it/portale/",
                signingNote = "Italie SdI : fichier FatturaPA v1.2.2 prêt pour dépôt sur Fatture e Corrispettivi ou via votre logiciel de signature."
            )
            "FR" -> OfficialPortalHandoff(
                countryCode = "FR",
                primaryLabel = "Déposer sur Chorus Pro / Portail PDP",
                primaryUrl = "https://portail.chorus-pro.gouv.fr",
                signingNote = "France : XML Factur-X EN 16931 prêt pour dépôt sur votre plateforme agréée (PDP / Chorus Pro)."
            )
            "AE" -> OfficialPortalHandoff(
                countryCode = "AE",
                primaryLabel = "Ouvrir Portail FTA EmaraTax (UAE)",
                primaryUrl = "https://eservices.tax.gov.ae",
                signingNote = "EAU : XML Peppol PINT-AE prêt pour déclaration TVA 5% sur FTA EmaraTax."
            )
            "SA" -> OfficialPortalHandoff(
                countryCode = "SA",
                primaryLabel = "Ouvrir Portail ZATCA Fatoora",
                primaryUrl = "https://fatoora.zatca.gov.sa",
                signingNote = "Arabie Saoudite : XML UBL 2.1 + QR TLV prêt pour signature CSID sur ZATCA Fatoora."
            )
            "EG" -> OfficialPortalHandoff(
                countryCode = "EG",
                primaryLabel = "Ouvrir Portail ETA eInvoicing (Égypte)",
                primaryUrl = "https://invoicing.eta.gov.eg",
                signingNote = "Égypte : document structuré NIF (9 chiffres) prêt pour signature e-Token sur le portail ETA."
            )
            "MA" -> OfficialPortalHandoff(
                countryCode = "MA",
                primaryLabel = "Ouvrir Portail DGI Simpl (Maroc)",
                primaryUrl = "https://www.tax.gov.ma",
                signingNote = "Maroc : facture conforme ICE (15 chiffres) prête pour votre comptabilité et portail DGI Simpl."
            )
            else -> OfficialPortalHandoff(
                countryCode = seller,
                primaryLabel = "Ouvrir Portail Fiscal Officiel",
                primaryUrl = "https://tax-corridors.example/corridors",
                signingNote = "Document XML structuré prêt pour signature avec votre propre certificat qualifié."
            )
        }
    }
}
