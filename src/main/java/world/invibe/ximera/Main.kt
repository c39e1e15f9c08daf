/*
 * Desktop entry point. It first lets WindowsBackgroundService handle CLI commands, which return
 * early, before any single-instance check, so they never block on or signal a running instance. It
 * then records the background launch flag, claims the single-instance mutex or hands off to the
 * running copy, and starts the Compose application. loadAppLogoBitmap supplies the logo image and
 * falls back to a drawn icon when the resource is missing.
 */
package world.invibe.ximera

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.application

import java.awt.Color
import java.awt.image.BufferedImage

import javax.imageio.ImageIO

import world.invibe.ximera.shared.net.tun.WindowsBackgroundService
import world.invibe.ximera.shared.net.tun.WindowsElevation

internal val WINDOW_MIN_WIDTH = 470.dp
internal val WINDOW_MAX_WIDTH = 680.dp
internal val WINDOW_DEFAULT_WIDTH = 520.dp
internal val WINDOW_MIN_HEIGHT = 600.dp

fun main(args: Array<String>) {
    prepareWindowsNativeLibraries()
    val argv = args.toList()
    if (WindowsBackgroundService.handleCli(argv)) return

    DesktopLaunchFlags.backgroundService =
        WindowsBackgroundService.parseLaunchAction(argv) == WindowsBackgroundService.LaunchAction.Background

    // An elevated process waits up to the handoff timeout for the earlier instance to exit instead
    // of signalling it straight away.
    if (!DesktopSingleInstance.claimOrSignalExisting(
            DesktopSingleInstance.shouldWaitForHandoff(
                args,
                WindowsElevation.isCurrentProcessElevated(),
            ),
        )
    ) {
        return
    }
    registerWindowsDesktopApp()
    // Built once, outside the composition, so recomposition never makes a second view model.
    val container = AppContainer()
    application {
        World(container)
    }
}

/**
 * Returns the bundled PNG when it is on the classpath, otherwise the drawn fallback.
 */
internal fun loadAppLogoBitmap(): ImageBitmap =
    object {}.javaClass.getResourceAsStream("/ximera_logo.png")?.use { stream ->
        ImageIO.read(stream).toComposeImageBitmap()
    } ?: trayImageBitmapFallback()

/**
 * Draws a 32×32 rounded red square with a white X corner to corner, inset 8 px.
 */
private fun trayImageBitmapFallback(): ImageBitmap {
    val size = 32
    val bufferedImage = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
    val graphics = bufferedImage.createGraphics()
    graphics.color = Color(0xD1, 0x1F, 0x36)
    graphics.fillRoundRect(0, 0, size, size, 8, 8)
    graphics.color = Color.WHITE
    graphics.drawLine(8, 8, size - 8, size - 8)
    graphics.drawLine(size - 8, 8, 8, size - 8)
    graphics.dispose()
    return bufferedImage.toComposeImageBitmap()
}
