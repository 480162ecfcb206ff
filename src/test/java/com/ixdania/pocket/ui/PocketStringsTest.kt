/*
 * Exercises one lookup with table-driven inputs; in the fallback loop each input is passed as the
 * assertion message, so a failure names it.
 */
package com.ixdania.pocket.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

/** [PocketStrings.forLang]: bare codes in any case, French for everything else, RTL only for Arabic. */
class PocketStringsTest {

    @Test
    fun forLangMatchesBareCodesElseFrench() {
        val ar = PocketStrings.forLang("AR")
        assertEquals("ar", ar.lang)
        assertEquals(true, ar.rtl)
        assertEquals(listOf("fr", "it", "en"), listOf("Fr", "it", "EN").map { PocketStrings.forLang(it).lang })
        assertEquals(listOf(false, false, false), listOf("fr", "it", "en").map { PocketStrings.forLang(it).rtl })
        // assertSame shows that region tags, empty input, unknown codes and a padded code are
        // neither trimmed nor parsed but return the one shared French object.
        for (other in listOf("en-US", "fr_TN", "", "de", " ar")) {
            assertSame(other, PocketStrings.forLang("fr"), PocketStrings.forLang(other))
        }
    }
}
