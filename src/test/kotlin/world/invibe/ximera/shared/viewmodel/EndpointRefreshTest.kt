package world.invibe.ximera.shared.viewmodel

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.Properties
import kotlin.test.Test
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import stubs.controlplane.ReplacementSettings
import stubs.controlplane.startControlPlane
import world.invibe.ximera.AppContainer

/** A control-plane call of the view model when its control plane is down. */
class EndpointRefreshTest {
    @Test
    fun signInFindsTheWorkingControlPlaneInASignedManifest() {
        // Empty settings: no control-plane list or token check cached by another test class.
        System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("ximera-prefs").toString())
        val settings = ReplacementSettings(Properties().apply {
            File(ReplacementSettings.DEFAULT_FILE).reader().use(::load)
            // Its manifest lists its own base URL.
            setProperty("controlPlaneUrls", "")
        })
        startControlPlane(port = 0, settings = settings).use { live ->
            System.setProperty("ximera.controlPlaneUrls", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
            System.setProperty("ximera.bootstrapHttpsUrls", "${live.baseUrl}/bootstrap")
            System.setProperty("ximera.bootstrapPublicKey", live.publicKeySpkiHex)
            AppContainer().use { app ->
                app.viewModel.loginWithToken("sample-token")
                runBlocking { withTimeout(30_000) { app.viewModel.isLoggedIn.first { it } } }
            }
        }
    }
}
