/*
 * Checks when control-plane endpoint lists are adopted from a signed bootstrap manifest. A refresh
 * fails while no public key is set in the `ximera.bootstrapPublicKey` property, and succeeds once
 * the key of the server that signed it is set. A manifest taken from a TXT record and split into
 * quoted strings is joined again before its Ed25519 signature is checked.
 */
package world.invibe.ximera.shared.net

import java.security.Signature
import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import stubs.controlplane.ControlPlaneServer
import stubs.controlplane.ReplacementSettings
import stubs.controlplane.startControlPlane
import world.invibe.ximera.shared.util.SettingsManager

class BootstrapChannelsTest {
    /**
     * Settings held in memory only; booleans are stored as their string form and parsed when read.
     */
    private class MemorySettings : SettingsManager {
        private val values = mutableMapOf<String, String>()
        override fun setString(key: String, value: String) { values[key] = value }
        override fun getString(key: String, defaultValue: String) = values[key] ?: defaultValue
        override fun setBoolean(key: String, value: Boolean) = setString(key, value.toString())
        override fun getBoolean(key: String, defaultValue: Boolean) = values[key]?.toBoolean() ?: defaultValue
    }

    @Test
    fun manifestIsAcceptedOnlyUnderTheKeySetting() = runBlocking {
        val keys = ControlPlaneServer.newSigningKey()
        val settings = ReplacementSettings(Properties().apply { setProperty("controlPlaneUrls", "https://cp.replacement.test") })
        startControlPlane("127.0.0.1", 0, settings, keys).use { server ->
            fun directory() = EndpointDirectory(MemorySettings(), seedUrls = listOf(server.baseUrl), seedServerUrls = emptyMap())
            // No key is set yet, so the signed manifest is not taken.
            assertFalse(BootstrapChannels.refreshFromKnownControlPlanes(directory()))
            System.setProperty("ximera.bootstrapPublicKey", server.publicKeySpkiHex)
            try {
                val accepted = directory()
                assertTrue(BootstrapChannels.refreshFromKnownControlPlanes(accepted))
                // The URL from the signed manifest now comes first in the directory.
                assertEquals("https://cp.replacement.test", accepted.urls().first())
            } finally {
                // Cleared in finally so the key cannot reach other tests in the same JVM.
                System.clearProperty("ximera.bootstrapPublicKey")
            }
        }
    }

    @Test
    fun txtManifestSplitIntoQuotedStringsStillVerifies() {
        val keys = ControlPlaneServer.newSigningKey()
        val text = BootstrapManifest.signedText(1_800_000_000, listOf("https://a.test", "https://b.test"))
        val sig = Signature.getInstance("Ed25519").run { initSign(keys.private); update(text.encodeToByteArray()); sign() }
        // The signature goes after `;sig=` as lowercase hex, two digits a byte.
        val txt = "$text;sig=" + sig.joinToString("") { "%02x".format(it) }
        // The record is cut at character 100 into two quoted strings, the way a long TXT value
        // arrives.
        val manifest = BootstrapManifest.parseTxt("\"${txt.take(100)}\" \"${txt.drop(100)}\"")!!
        assertEquals(listOf("https://a.test", "https://b.test"), manifest.controlPlaneUrls)
        // The key is given as hex of its encoded form, the same kind the server reports as
        // publicKeySpkiHex.
        assertTrue(manifest.verify(keys.public.encoded.joinToString("") { "%02x".format(it) }))
    }
}
