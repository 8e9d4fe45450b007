/*
 * Checks both parser paths on Robolectric, which supplies a working android.net.Uri. The sign-in
 * address is taken to the link's end and percent-decoded, even with a "?" inside it, and missing
 * input gives null.
 */
package com.bramenix

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeepLinkParserTest {

    @Test
    fun oAuthUrlRunsToLinkEndDecoded() {
        val link = "phyllo://auth?authorization_id=A1&oAuthURL=https%3A%2F%2Fsign.example%2Fo?client_id=c&state=s"
        assertEquals("https://sign.example/o?client_id=c&state=s", DeepLinkParser.extractOAuthUrl(link))
        assertEquals("A1", DeepLinkParser.parseQueryParams(link)!!.authId)
    }

    @Test
    fun linkWithoutAddressOrQueryGivesNull() {
        // Without the oAuthURL= marker the result is null, not an empty string.
        assertNull(DeepLinkParser.extractOAuthUrl("phyllo://auth?code=c1"))
        assertNull(DeepLinkParser.extractOAuthUrl(null))
        assertNull(DeepLinkParser.parseQueryParams(null))
    }
}
