/*
 * Supplies the app's user-facing text as one fixed bundle per supported language and picks a
 * bundle from a language code. Each bundle is a PocketCopy built with named arguments, so every
 * bundle fills the same set of keys. The four bundles are private vals of a Kotlin object, so they
 * are created together the first time the object is used and then shared by every caller. Callers
 * reach them only through forLang. Language matching is exact apart from case, and anything
 * unmatched gets the French bundle. Prices, the trial count and the plan limits appear only as
 * literal text inside these strings, so changing those values means editing all four bundles by
 * hand.
 */
package com.ixdania.pocket.ui

/** Localized UI copy (FR / AR / IT / EN); any other language falls back to French. */
object PocketStrings {

    /**
     * French bundle, with lang "fr" and rtl false. It is also what forLang returns for every code
     * it does not recognise, so its wording is what speakers of unsupported languages see. Kotlin
     * requires any PocketCopy parameter without a default value to be supplied here, so adding a
     * key to PocketCopy means adding it to all four bundles or the file will not compile. Named
     * arguments let a bundle list keys in any order, and several short keys share one line without
     * changing meaning. The trailing comma after the last argument is valid Kotlin syntax.
     */
    private val FR = PocketCopy(
        lang = "fr",
        rtl = false,
        badgeMain = "OCR · Voix · Audit DTT · TEIF / TD17 / ZATCA",
        tabScan = "Scan & Talk",
        tabDtt = "Audit DTT",
        tabFiscLink = "FiscLink QR",
        tabAccount = "Compte",
        titleScan = "Scan & Talk — Facture Déterministe",
        descScan = "Scannez un ticket ou PDF, dictez sans coupure ou saisissez. Calcul exact TVA, Timbre (1.000 TND), TEJ et XML prêt XAdES.",
        langPickerLabel = "Langue :",
        cameraOcr = "Caméra", pdfOcr = "PDF/Img", dictate = "Dicter",
        ocrBusy = "Extraction OCR alignée en cours...",
        invoiceHint = "Texte scanné, dicté ou saisi (dictée multi-phrases)",
        invoicePlaceholder = "Ex: Facture conseil 1200 TND MF 1234567A/A/M/000",
        generateBtn = "Générer Bordereau XML & FiscLink QR",
        saveDraftBtn = "Enregistrer en brouillon hors-ligne",
        labelHT = "Montant HT", labelVAT = "TVA", labelStamp = "Timbre Fiscal",
        labelGross = "Total TTC", labelWht = "Retenue TEJ", labelNet = "Net à payer",
        downloadXml = "Exporter le fichier XML (.xml)",
        autoFixBtn = "⚡ Auto-Corriger & Générer Pack Bilatéral (TEIF + TD17 + TEJ)",
        repairTitle = "Facture corrigée + Pack Bilatéral & Réclamation Prêt",
        downloadBuyerXml = "Exporter XML Miroir Client (ex: SdI TD17)",
        downloadCert = "Exporter Certificat TEJ / Attestation DTT",
        sendAccountant = "Envoyer Dossier Complet au Comptable (WhatsApp/TG)",
        shareSlipPrompt = "Envoyer ce reçu fiscal + lien QR FiscLink à votre client ou comptable :",
        deterministicNote = "Note : IxdaNia prépare le XML prêt XAdES pour signature avec votre propre certificat qualifié (TunTrust DigiGo / CA). IxdaNia n'est pas un établissement bancaire.",
        titleDtt = "Audit DTT — Pare-Feu Factures Reçues",
        descDtt = "Importez une facture (PDF/Photo) ou partagez depuis WhatsApp/Telegram → IxdaNia Pocket. Vérification P.IVA/MF/ICE + économie retenue à la source.",
        importPdf = "Importer une facture PDF ou Photo (OCR aligné)",
        auditInputHint = "Contenu facture à auditer",
        auditBtn = "Auditer Traité DTT + Générer XML",
        labelWhtSavings = "Économie Retenue à la Source (Traité DTT)",
        trialBadge = "essai", trialOver = "Essai gratuit terminé (3/3)",
        trialOverBody = "Passez au forfait Solo (29 TND / 9 € par mois) pour débloquer jusqu'à 100 exports XML TEIF/TD17 par mois.",
        activatePlan = "Activer mon forfait IxdaNia",
        complianceTitle = "Points de conformité détectés",
        forwardSupplier = "Transférer ce rapport d'audit DTT à votre fournisseur ou comptable :",
        openOmniBot = "Ouvrir @ExampleLedgerHelper sur Telegram",
        titleFiscLink = "FiscLink QR — Scanner & Vérification",
        descFiscLink = "Scannez le QR code d'un reçu FiscLink avec la caméra ou collez un jeton (vmp1...) reçu par WhatsApp ou Telegram.",
        scanQr = "Scanner un QR FiscLink (Caméra)",
        tokenHint = "Jeton FiscLink (vmp1....)",
        verifyBtn = "Vérifier le sceau HMAC-SHA256",
        sealValid = "Sceau HMAC-SHA256 Authentique", sealInvalid = "Jeton Invalide ou Altéré",
        titleAccount = "Compte, File Hors-Ligne & Tarifs",
        accountTitle = "Compte Abonné IxdaNia (Solo / Pro / Cabinet)",
        accountDesc = "Liez votre e-mail et clé API IxdaNia pour synchroniser votre quota mensuel au-delà de l'essai gratuit.",
        accountEmail = "E-mail du compte IxdaNia",
        accountApiKey = "Clé API (optionnelle — depuis Cockpit)",
        saveAccount = "Lier mon compte", editAccount = "Modifier", signOut = "Déconnecter",
        accountLinkedPrefix = "Compte connecté :",
        toggleTiers = "Voir / changer de forfait", hideTiers = "Masquer les tarifs",
        draftsTitle = "Brouillons hors-ligne",
        draftsEmpty = "Aucun brouillon en attente. Les factures saisies sans réseau s'enregistrent ici automatiquement.",
        audit2027Title = "Diagnostic Obligation 2026–2027", audit2027Btn = "Évaluer mon niveau de conformité",
        tiersTitle = "Tarifs Canoniques IxdaNia", choosePlan = "Choisir", requestQuote = "Demander un devis",
    )

    /**
     * Arabic bundle, and the only one in this file with rtl = true. Any code that keys layout or
     * text direction on that flag therefore switches only when forLang returns this bundle. Format
     * names, product names and token prefixes such as TEIF, XML, HMAC-SHA256 and vmp1... stay in
     * Latin script inside the Arabic sentences, so these strings mix both text directions. The
     * bundles are not word-for-word translations of each other: this badge names TEIF and ZATCA,
     * while the French and English badges also name TD17.
     */
    private val AR = PocketCopy(
        lang = "ar",
        rtl = true,
        badgeMain = "مسح OCR · صوت · تدقيق المعاهدات · TEIF / ZATCA",
        tabScan = "مسح وصوت", tabDtt = "تدقيق DTT", tabFiscLink = "رمز QR", tabAccount = "حسابي",
        titleScan = "امسح وتكلّم — فاتورة حتمية",
        descScan = "امسح إيصالاً أو ملف PDF، أو أملِ بالصوت دون انقطاع. حساب دقيق للأداء والطابع الجبائي والخصم من المورد وإعداد XML الجاهز للتوقيع.",
        langPickerLabel = "اللغة:",
        cameraOcr = "كاميرا", pdfOcr = "PDF/صورة", dictate = "إملاء",
        ocrBusy = "جارٍ قراءة الفاتورة وترتيب الأسطر...",
        invoiceHint = "نص الفاتورة الممسوح أو المُملى (يمكنك الإملاء على مراحل)",
        invoicePlaceholder = "مثال: فاتورة استشارات 1200 دينار معرف جبائي 1234567A/A/M/000",
        generateBtn = "توليد الفاتورة XML ورمز FiscLink QR",
        saveDraftBtn = "حفظ كمسودة دون إنترنت",
        labelHT = "المبلغ قبل الأداء", labelVAT = "الأداء على القيمة المضافة",
        labelStamp = "الطابع الجبائي", labelGross = "المجموع الكلي",
        labelWht = "الخصم من المورد TEJ", labelNet = "الصافي للدفع",
        downloadXml = "تصدير ملف XML (.xml)",
        autoFixBtn = "⚡ إصلاح آلي وتوليد الحزمة الثنائية (TEIF + TD17 + TEJ)",
        repairTitle = "تم إصلاح الفاتورة وتجهيز الحزمة الثنائية",
        downloadBuyerXml = "تصدير ملف XML للحريف (مثل SdI TD17)",
        downloadCert = "تصدير شهادة الخصم TEJ / المعاهدة",
        sendAccountant = "إرسال الملف الكامل للمحاسب (واتساب / تيليغرام)",
        shareSlipPrompt = "أرسل هذا الإيصال الضريبي ورابط FiscLink QR إلى عميلك أو محاسبك:",
        deterministicNote = "ملاحظة: يجهّز IxdaNia ملف XML الجاهز لتوقيع XAdES بشهادتكم المعتمدة (مثل TunTrust DigiGo). IxdaNia ليس مؤسسة بنكية.",
        titleDtt = "تدقيق المعاهدات — جدار حماية الفواتير",
        descDtt = "استورد فاتورة (PDF أو صورة) أو شاركها من واتساب أو تيليغرام للتحقق من المعرّفات الضريبية وحساب وفر الخصم من المورد.",
        importPdf = "استيراد فاتورة PDF أو صورة (OCR)",
        auditInputHint = "محتوى الفاتورة للتدقيق",
        auditBtn = "تدقيق المعاهدة الضريبية وتوليد XML",
        labelWhtSavings = "وفر الخصم من المورد (اتفاقية الازدواج الضريبي)",
        trialBadge = "تجربة", trialOver = "انتهت التجربة المجانية (3/3)",
        trialOverBody = "انتقل إلى باقة Solo (29 د.ت / 9 يورو شهرياً) لفتح حتى 100 ملف XML شهرياً.",
        activatePlan = "تفعيل باقة IxdaNia",
        complianceTitle = "ملاحظات الامتثال المكتشفة",
        forwardSupplier = "إرسال تقرير التدقيق هذا إلى المزوّد أو المحاسب:",
        openOmniBot = "فتح @ExampleLedgerHelper على تيليغرام",
        titleFiscLink = "FiscLink QR — المسح والتحقق",
        descFiscLink = "امسح رمز QR لإيصال FiscLink بالكاميرا أو الصق الرمز (vmp1...) الوارد عبر واتساب أو تيليغرام.",
        scanQr = "مسح رمز QR بالكاميرا",
        tokenHint = "رمز FiscLink (vmp1....)",
        verifyBtn = "التحقق من ختم HMAC-SHA256",
        sealValid = "ختم HMAC-SHA256 أصلي وموثّق",
        sealInvalid = "رمز غير صالح أو تم تعديله",
        titleAccount = "الحساب، المسودات والأسعار",
        accountTitle = "حساب مشترك IxdaNia (Solo / Pro / Cabinet)",
        accountDesc = "اربط بريدك الإلكتروني ومفتاح API لمزامنة حصتك الشهرية المدفوعة.",
        accountEmail = "البريد الإلكتروني لحساب IxdaNia",
        accountApiKey = "مفتاح API (اختياري — من لوحة التحكم)",
        saveAccount = "ربط الحساب", editAccount = "تعديل", signOut = "تسجيل الخروج",
        accountLinkedPrefix = "الحساب المتصل:",
        toggleTiers = "عرض / تغيير الباقة", hideTiers = "إخفاء الأسعار",
        draftsTitle = "مسودات دون إنترنت",
        draftsEmpty = "لا توجد مسودات معلّقة. تُحفظ الفواتير تلقائياً هنا عند انقطاع الشبكة.",
        audit2027Title = "تقييم جاهزية 2026–2027",
        audit2027Btn = "فحص مستوى الامتثال الآن",
        tiersTitle = "الأسعار الرسمية لـ IxdaNia",
        choosePlan = "اختيار", requestQuote = "طلب عرض سعر",
    )

    /**
     * Italian bundle, with lang "it" and rtl false. Its examples are adapted rather than
     * translated. The placeholder shows an amount in EUR and a P.IVA number instead of the TND
     * amount and MF identifier used in the French, Arabic and English bundles. The auto-fix label
     * names only TEIF + TD17, while the French and Arabic labels add TEJ. Its trial text puts the
     * euro price before the TND price, the reverse of the French and Arabic wording, so a price
     * change must be made in each bundle separately.
     */
    private val IT = PocketCopy(
        lang = "it",
        rtl = false,
        badgeMain = "OCR · Voce · Audit DTT · FatturaPA TD17 / TEIF",
        tabScan = "Scan & Talk", tabDtt = "Audit DTT", tabFiscLink = "FiscLink QR", tabAccount = "Account",
        titleScan = "Scan & Talk — Fattura Deterministica",
        descScan = "Scansiona una ricevuta o PDF, detta senza interruzioni o scrivi. Calcolo esatto IVA, bollo, ritenuta e XML pronto XAdES.",
        langPickerLabel = "Lingua:",
        cameraOcr = "Camera", pdfOcr = "PDF/Img", dictate = "Detta",
        ocrBusy = "Estrazione OCR allineata in corso...",
        invoiceHint = "Testo scansionato, dettato o scritto",
        invoicePlaceholder = "Es: Fattura consulenza 2400 EUR P.IVA 01234567897",
        generateBtn = "Genera Distinta XML & FiscLink QR",
        saveDraftBtn = "Salva bozza offline",
        labelHT = "Imponibile", labelVAT = "IVA", labelStamp = "Bollo",
        labelGross = "Totale Documento", labelWht = "Ritenuta", labelNet = "Netto a pagare",
        downloadXml = "Esporta file XML (.xml)",
        autoFixBtn = "⚡ Auto-Correggi & Genera Pack Bilaterale (TEIF + TD17)",
        repairTitle = "Fattura corretta + Pack Bilaterale pronto",
        downloadBuyerXml = "Esporta XML Specchio Cliente (SdI TD17)",
        downloadCert = "Esporta Certificato Ritenuta / Trattato DTT",
        sendAccountant = "Invia Dossier Completo al Commercialista",
        shareSlipPrompt = "Invia questa ricevuta fiscale + link FiscLink QR al cliente o commercialista:",
        deterministicNote = "Nota: IxdaNia prepara l'XML pronto XAdES per la firma con il tuo certificato qualificato. IxdaNia non è una banca.",
        titleDtt = "Audit DTT — Firewall Fatture Ricevute",
        descDtt = "Importa una fattura (PDF/Foto) o condividi da WhatsApp/Telegram → IxdaNia Pocket. Controllo P.IVA/MF + risparmio ritenuta.",
        importPdf = "Importa Fattura PDF o Foto (OCR allineato)",
        auditInputHint = "Contenuto fattura da verificare",
        auditBtn = "Verifica Trattato DTT + Genera XML",
        labelWhtSavings = "Risparmio Ritenuta alla Fonte (Trattato DTT)",
        trialBadge = "prova", trialOver = "Prova gratuita terminata (3/3)",
        trialOverBody = "Passa al piano Solo (9 €/mese o 29 TND/mese) per fino a 100 export XML al mese.",
        activatePlan = "Attiva piano IxdaNia",
        complianceTitle = "Controlli di conformità rilevati",
        forwardSupplier = "Inoltra questo report DTT al fornitore o commercialista:",
        openOmniBot = "Apri @ExampleLedgerHelper su Telegram",
        titleFiscLink = "FiscLink QR — Scansiona & Verifica",
        descFiscLink = "Scansiona il QR code di una ricevuta FiscLink o incolla il token (vmp1...) ricevuto su WhatsApp o Telegram.",
        scanQr = "Scansiona QR FiscLink (Camera)",
        tokenHint = "Token FiscLink (vmp1....)",
        verifyBtn = "Verifica sigillo HMAC-SHA256",
        sealValid = "Sigillo HMAC-SHA256 Autentico", sealInvalid = "Token non valido o alterato",
        titleAccount = "Account, Coda Offline & Piani",
        accountTitle = "Account Abbonato IxdaNia (Solo / Pro / Cabinet)",
        accountDesc = "Collega email e chiave API per usare la tua quota mensile nell'app.",
        accountEmail = "Email account IxdaNia",
        accountApiKey = "Chiave API (opzionale — dal Cockpit)",
        saveAccount = "Collega account", editAccount = "Modifica", signOut = "Disconnetti",
        accountLinkedPrefix = "Account connesso:",
        toggleTiers = "Mostra / cambia piano", hideTiers = "Nascondi listino",
        draftsTitle = "Bozze offline",
        draftsEmpty = "Nessuna bozza in attesa. Le fatture senza rete vengono salvate qui automaticamente.",
        audit2027Title = "Diagnosi Conformità 2026–2027",
        audit2027Btn = "Valuta prontezza 2027",
        tiersTitle = "Listino Ufficiale IxdaNia",
        choosePlan = "Scegli", requestQuote = "Richiedi preventivo",
    )

    /**
     * English bundle, with lang "en" and rtl false. forLang returns it only when the lowercased
     * code is exactly "en". A regional tag such as "en-US" or "en_GB" does not match the "en"
     * branch, so it falls through to the French bundle. Its wording sometimes differs in scope
     * from the other bundles: the deterministic note adds "EMI" next to "bank", and the trial text
     * lists ZATCA among the export formats.
     */
    private val EN = PocketCopy(
        lang = "en",
        rtl = false,
        badgeMain = "OCR · Voice · DTT Audit · TEIF / TD17 / ZATCA",
        tabScan = "Scan & Talk", tabDtt = "DTT Audit", tabFiscLink = "FiscLink QR", tabAccount = "Account",
        titleScan = "Scan & Talk — Deterministic Invoice",
        descScan = "Scan a receipt or PDF, dictate without cutoff, or type. Exact minor-unit VAT, stamp duty, withholding, and XAdES-ready XML.",
        langPickerLabel = "Lang:",
        cameraOcr = "Camera", pdfOcr = "PDF/Img", dictate = "Speak",
        ocrBusy = "Running row-aligned OCR...",
        invoiceHint = "Scanned, dictated, or typed invoice text",
        invoicePlaceholder = "e.g. Consulting invoice 1200 TND MF 1234567A/A/M/000",
        generateBtn = "Generate XML Slip & FiscLink QR",
        saveDraftBtn = "Save offline draft",
        labelHT = "Net (HT)", labelVAT = "VAT", labelStamp = "Stamp Duty",
        labelGross = "Gross Total", labelWht = "Withholding", labelNet = "Net Payable",
        downloadXml = "Export XML file (.xml)",
        autoFixBtn = "⚡ Auto-Fix & Generate Bilateral Clearing Pack",
        repairTitle = "Invoice Repaired + Bilateral Clearing Pack Ready",
        downloadBuyerXml = "Export Buyer Mirror XML (e.g. SdI TD17)",
        downloadCert = "Export TEJ / DTT WHT Certificate",
        sendAccountant = "Send Full Accountant Dossier (WhatsApp/TG)",
        shareSlipPrompt = "Send this fiscal receipt + FiscLink QR link to your client or accountant:",
        deterministicNote = "Note: IxdaNia prepares XAdES-ready XML for signing with your own qualified certificate. IxdaNia is not a bank or EMI.",
        titleDtt = "DTT Audit — Incoming Invoice Firewall",
        descDtt = "Import a PDF/Photo invoice or share from WhatsApp/Telegram → IxdaNia Pocket. Tax ID checks + bilateral treaty WHT savings.",
        importPdf = "Import Invoice PDF or Photo (Aligned OCR)",
        auditInputHint = "Invoice content to audit",
        auditBtn = "Audit DTT Treaty + Generate XML",
        labelWhtSavings = "Withholding Tax Saved (DTT Treaty)",
        trialBadge = "trial", trialOver = "Free trial reached (3/3)",
        trialOverBody = "Upgrade to Solo (9 €/mo or 29 TND/mo) for up to 100 monthly TEIF/TD17/ZATCA XML exports.",
        activatePlan = "Activate IxdaNia Plan",
        complianceTitle = "Compliance checks flagged",
        forwardSupplier = "Forward this DTT audit report to your supplier or accountant:",
        openOmniBot = "Open @ExampleLedgerHelper on Telegram",
        titleFiscLink = "FiscLink QR — Scan & Verify",
        descFiscLink = "Scan a FiscLink receipt QR with your camera or paste a token (vmp1...) received via WhatsApp or Telegram.",
        scanQr = "Scan FiscLink QR (Camera)",
        tokenHint = "FiscLink Token (vmp1....)",
        verifyBtn = "Verify HMAC-SHA256 Seal",
        sealValid = "Authentic HMAC-SHA256 Seal", sealInvalid = "Invalid or Tampered Token",
        titleAccount = "Account, Offline Queue & Plans",
        accountTitle = "IxdaNia Subscriber Account (Solo / Pro / Cabinet)",
        accountDesc = "Link your IxdaNia email and API key to use your paid monthly quota inside Pocket.",
        accountEmail = "IxdaNia account email",
        accountApiKey = "API Key (optional — from Cockpit)",
        saveAccount = "Link Account", editAccount = "Edit", signOut = "Disconnect",
        accountLinkedPrefix = "Connected account:",
        toggleTiers = "View / change plan", hideTiers = "Hide plans",
        draftsTitle = "Offline drafts",
        draftsEmpty = "No pending drafts. Invoices captured without network are queued here automatically.",
        audit2027Title = "2026–2027 Readiness Check",
        audit2027Btn = "Evaluate 2027 readiness",
        tiersTitle = "Canonical IxdaNia Plans",
        choosePlan = "Choose", requestQuote = "Request quote",
    )

    /**
     * Maps a language code to one of the four shared bundles. Kotlin's lowercase() uses
     * locale-invariant rules, so "AR" becomes "ar" and returns the Arabic bundle whatever the
     * device locale is. The when compares the whole string, with no trimming or splitting on
     * region. So " en", "en-GB" and "" all reach the else branch, as does an unsupported code like
     * "de", and each of those returns French. The parameter type is a non-null String, so a null
     * code cannot be passed without a compile error. Calling it again with the same code returns
     * the same instance each time rather than a new one.
     */
    fun forLang(lang: String): PocketCopy = when (lang.lowercase()) {
        "ar" -> AR
        "fr" -> FR
        "it" -> IT
        "en" -> EN
        else -> FR
    }
}
