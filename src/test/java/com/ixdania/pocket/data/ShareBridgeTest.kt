/*
 * Checks how ShareBridge turns an inbound Android intent into a payload for the app, and how it
 * picks a FiscLink token out of free text. Each test builds real Intent objects against the
 * Robolectric application context. It then compares the payload's source channel, filename, text,
 * detected token and image URI. The stream tests write real files under the cache folder and pass
 * file URIs, so ShareBridge has to read them through the platform.
 */
package com.ixdania.pocket.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/**
 * [ShareBridge.extractFiscLinkToken]'s token shape and the precedence of
 * [ShareBridge.parseInboundIntent]: deep link, token in text, attached stream, plain text.
 */
@RunWith(AndroidJUnit4::class)
class ShareBridgeTest {
    /**
     * Robolectric's application context, passed to every parseInboundIntent call.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A well-formed token: its tail has seventeen lowercase hex characters, one more than the
     * shortest accepted below, and its middle segment mixes case, a digit, an underscore and a
     * hyphen.
     */
    private val token = "vmp1.Ab_9-x.0123456789abcdef0"

    @Test
    fun extractFiscLinkTokenFollowsTheRegex() {
        // Null and blank input both give null rather than an empty match.
        assertNull(ShareBridge.extractFiscLinkToken(null))
        assertNull(ShareBridge.extractFiscLinkToken("   "))
        assertNull(ShareBridge.extractFiscLinkToken("Facture 1200 TND sans jeton"))
        // A token inside a URL query is found, and the comma after it is not taken into it.
        assertEquals(token, ShareBridge.extractFiscLinkToken("Voir https://x/pocket?fisclink=$token, merci"))
        // With two tokens in one text, the first one wins.
        assertEquals(token, ShareBridge.extractFiscLinkToken("$token vmp1.b.fedcba9876543210"))
        // Matching stops at the last lowercase hex character, so the trailing XYZ is cut off and
        // the token comes back without it.
        assertEquals("vmp1.k.0123456789abcdef", ShareBridge.extractFiscLinkToken("vmp1.k.0123456789abcdefXYZ"))
        // Uppercase hex is refused, and fifteen hex characters are too few, so the tail needs at
        // least sixteen lowercase ones.
        assertNull(ShareBridge.extractFiscLinkToken("vmp1.k.0123456789ABCDEF"))
        assertNull(ShareBridge.extractFiscLinkToken("vmp1.k.0123456789abcde"))
        // An empty middle segment and a prefix other than vmp1 are both refused.
        assertNull(ShareBridge.extractFiscLinkToken("vmp1..0123456789abcdef"))
        assertNull(ShareBridge.extractFiscLinkToken("vmp2.k.0123456789abcdef"))
    }

    @Test
    fun viewIntentTakesFisclinkParameterThenTokenInLink() {
        // Wraps the URL in an ACTION_VIEW intent, the form a tapped link arrives in.
        fun view(url: String) = ShareBridge.parseInboundIntent(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        // The fisclink parameter is taken verbatim even though raw-token is not token-shaped, and
        // it beats the well-formed token in the x parameter.
        val query = view("https://pocket-api.example/pocket?fisclink=raw-token&x=$token")!!
        assertEquals("deep_link", query.sourceChannel)
        // A deep link reuses the same synthetic filename as a token found in shared text.
        assertEquals("fisclink_qr.txt", query.filename)
        assertEquals("raw-token", query.textContent)
        assertEquals("raw-token", query.detectedFiscLinkToken)
        // Without the parameter, a token in the path is found by the text matcher.
        assertEquals(token, view("https://pocket-app.example/pocket/$token")!!.detectedFiscLinkToken)
        // An empty parameter, a link with no token, a view intent with no data and a null intent
        // all give null.
        assertNull(view("https://pocket-api.example/pocket?fisclink="))
        assertNull(view("https://pocket-api.example/pocket"))
        assertNull(ShareBridge.parseInboundIntent(context, Intent(Intent.ACTION_VIEW)))
        assertNull(ShareBridge.parseInboundIntent(context, null))
    }

    @Test
    fun sendTextGivesTokenAloneElseSubjectAndText() {
        // Builds a text/plain ACTION_SEND; null arguments are put as null extras.
        fun send(subject: String?, text: String?) = ShareBridge.parseInboundIntent(
            context,
            Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text),
        )
        // When the text holds a token, the payload carries that token alone, without the
        // surrounding words.
        val withToken = send("Reçu", "Jeton : $token")!!
        assertEquals("whatsapp_telegram_share", withToken.sourceChannel)
        assertEquals("fisclink_qr.txt", withToken.filename)
        assertEquals(token, withToken.textContent)
        assertEquals(token, withToken.detectedFiscLinkToken)

        // Without a token, subject and text are joined by a newline.
        val plain = send("Facture 12", "Conseil 1200 TND")!!
        assertEquals("shared_message.txt", plain.filename)
        assertEquals("Facture 12\nConseil 1200 TND", plain.textContent)
        assertNull(plain.detectedFiscLinkToken)
        // A blank subject is left out, so no leading newline appears.
        assertEquals("Conseil 1200 TND", send("  ", "Conseil 1200 TND")!!.textContent)
        // The subject is searched for a token too.
        assertEquals(token, send(token, "voir le sujet")!!.detectedFiscLinkToken)

        // A blank text gives null even with a subject present, and an ACTION_MAIN intent is
        // ignored even with a token in its text.
        assertNull(send("Facture 12", "  "))
        assertNull(send(null, null))
        assertNull(
            ShareBridge.parseInboundIntent(context, Intent(Intent.ACTION_MAIN).putExtra(Intent.EXTRA_TEXT, token)),
        )
    }

    @Test
    fun imageStreamBeatsTokenInTextAndKeepsItsUri() {
        // A few bytes are enough, since the assertions only look at the URI and its name, not at
        // the pixels.
        val uri = cacheUri("camera/photo.jpg", byteArrayOf(-1, -40, -1, -32))
        val payload = ShareBridge.parseInboundIntent(
            context,
            Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_TEXT, "Photo $token").putExtra(Intent.EXTRA_STREAM, uri),
        )!!
        // An image type selects the photo channel, and the file name comes from the URI's last
        // segment.
        assertEquals("whatsapp_telegram_photo", payload.sourceChannel)
        assertEquals("photo.jpg", payload.filename)
        assertEquals(uri, payload.imageUri)
        // The shared text is kept as it is, and on this path no token is taken from it even though
        // it holds one.
        assertEquals("Photo $token", payload.textContent)
        assertNull(payload.detectedFiscLinkToken)
    }

    @Test
    fun fileStreamIsReadAsTextElseAsCleanedBytes() {
        // A second token that lives only inside the file, to tell it apart from the token in
        // EXTRA_TEXT.
        val fileToken = "vmp1.file.fedcba9876543210"
        val text = cacheUri("exports/facture.txt", "Facture 1200 TND\n$fileToken".toByteArray())
        // Every send carries the outer token in its text, so the assertions show which source was
        // read.
        fun send(uri: Uri, type: String?) = ShareBridge.parseInboundIntent(
            context,
            Intent(Intent.ACTION_SEND).setType(type)
                .putExtra(Intent.EXTRA_TEXT, "Voici $token").putExtra(Intent.EXTRA_STREAM, uri),
        )!!
        // A text/plain stream replaces the shared text: content, filename and token all come from
        // the file.
        val read = send(text, "text/plain")
        assertEquals("whatsapp_telegram_share", read.sourceChannel)
        assertEquals("facture.txt", read.filename)
        assertEquals("Facture 1200 TND\n$fileToken", read.textContent)
        assertEquals(fileToken, read.detectedFiscLinkToken)
        assertNull(read.imageUri)

        // ISO_8859_1 writes each char as one byte, so the control characters reach the file
        // unchanged.
        val pdf = cacheUri("exports/doc.pdf", "%PDF\u0000\u0001 A  \n\nB".toByteArray(Charsets.ISO_8859_1))
        val binary = send(pdf, "application/pdf")
        // A non-text stream becomes a header with its type and name, then the shared text as a
        // note, then its bytes. Control characters are dropped and whitespace runs squeezed to one
        // space, and the token is then found in the note.
        assertEquals("Fichier partagé (application/pdf): doc.pdf\nNote: Voici $token\n%PDF A B", binary.textContent)
        assertEquals(token, binary.detectedFiscLinkToken)
    }

    /**
     * Writes the bytes under the cache folder, creating the subfolders, and returns a file URI for
     * them.
     */
    private fun cacheUri(path: String, bytes: ByteArray): Uri {
        val file = File(context.cacheDir, path).apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        return Uri.fromFile(file)
    }
}
