/*
 * Turns a file path into PNG bytes of the icon Windows shows for that file, scaled to a 48-pixel
 * square, and caches the result. pngBytes checks that the path is a regular file and builds a
 * lower-cased path key. It returns any cached result, including a cached null for a failed file.
 * Otherwise extractPng looks up the icon on the Swing event dispatch thread, trying the reflective
 * shell lookup first and FileSystemView second, then scales and encodes the image. The cache is
 * guarded by locking the map itself, and extraction runs outside that lock.
 */
package world.invibe.ximera

import java.awt.Image
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import javax.swing.ImageIcon
import javax.swing.SwingUtilities
import javax.swing.filechooser.FileSystemView

internal object WindowsExeIcon {
    /**
     * Every PNG produced is this many pixels wide and high; fit stretches any other size to this
     * square.
     */
    private const val ICON_PX = 48

    // Access-ordered LRU cache of PNG bytes per lower-cased path; failures are cached as null.
    private val cache = object : LinkedHashMap<String, ByteArray?>(64, 0.75f, true) {
        // Eviction is checked after each put, so the map never holds more than 256 entries.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ByteArray?>?): Boolean =
            size > 256
    }

    fun pngBytes(path: String): ByteArray? {
        val file = File(path)
        if (!file.isFile) return null
        // Lower-casing lets paths that differ only in case share one entry; canonicalPath can
        // throw IOException, so absolutePath is the fallback.
        val key = try {
            file.canonicalPath.lowercase()
        } catch (e: Exception) {
            file.absolutePath.lowercase()
        }
        synchronized(cache) {
            // containsKey separates a cached failure (null value) from a missing key, so a failed
            // file is not retried.
            if (cache.containsKey(key)) return cache[key]
        }
        // Running outside the lock keeps a slow lookup from blocking other callers; two threads
        // may extract the same key, and the later write wins.
        val bytes = runCatching {
            extractPng(file)
        }.getOrNull()
        synchronized(cache) { cache[key] = bytes }
        return bytes
    }

    private fun extractPng(file: File): ByteArray? {
        val image = onEdt {
            largeShellIcon(file) ?: fileSystemIcon(file)
        } ?: return null
        val fitted = fit(image, ICON_PX)
        val out = ByteArrayOutputStream()
        // ImageIO.write returns false when no PNG writer accepts the image, and an empty stream is
        // also treated as failure.
        if (!ImageIO.write(fitted, "png", out)) return null
        val bytes = out.toByteArray()
        return bytes.takeIf { it.isNotEmpty() }
    }

    // Uses the internal ShellFolder API via reflection to get the large shell icon.
    private fun largeShellIcon(file: File): BufferedImage? = runCatching {
        val shellFolder = Class.forName("sun.awt.shell.ShellFolder")
        val getShellFolder = shellFolder.getMethod("getShellFolder", File::class.java)
        // Any reflection failure is caught by runCatching and yields null, which makes extractPng
        // fall back to fileSystemIcon.
        val folder = getShellFolder.invoke(null, file) ?: return null
        val getIcon = folder.javaClass.getMethod("getIcon", Boolean::class.javaPrimitiveType)
        val icon = getIcon.invoke(folder, true) ?: return null
        toBuffered(icon)
    }.getOrNull()

    private fun fileSystemIcon(file: File): BufferedImage? {
        val icon = FileSystemView.getFileSystemView().getSystemIcon(file) ?: return null
        // A reported size below 16 still gets a 16x16 canvas.
        val w = icon.iconWidth.coerceAtLeast(16)
        val h = icon.iconHeight.coerceAtLeast(16)
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = image.createGraphics()
        icon.paintIcon(null, g, 0, 0)
        g.dispose()
        return image
    }

    private fun toBuffered(raw: Any): BufferedImage? = when (raw) {
        is BufferedImage -> raw
        is ImageIcon -> raw.image?.let { toBufferedImage(it) }
        is Image -> toBufferedImage(raw)
        else -> null
    }

    private fun toBufferedImage(image: Image): BufferedImage {
        if (image is BufferedImage) return image
        // getWidth(null) returns -1 while the size is not yet known; coercing to 1 keeps
        // BufferedImage from rejecting the size.
        val w = image.getWidth(null).coerceAtLeast(1)
        val h = image.getHeight(null).coerceAtLeast(1)
        val buf = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = buf.createGraphics()
        g.drawImage(image, 0, 0, null)
        g.dispose()
        return buf
    }

    private fun fit(src: BufferedImage, size: Int): BufferedImage {
        // Images that are already 48x48 are returned as they are; others are stretched without
        // keeping their aspect ratio, so 32x16 becomes 48x48.
        if (src.width == size && src.height == size) return src
        val out = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        val g = out.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.drawImage(src, 0, 0, size, size, null)
        g.dispose()
        return out
    }

    // Runs the block on the Swing event dispatch thread and rethrows its failure.
    private fun <T> onEdt(block: () -> T): T {
        // On the EDT the block runs directly, because invokeAndWait cannot be called from that
        // thread.
        if (SwingUtilities.isEventDispatchThread()) return block()
        var result: T? = null
        var error: Throwable? = null
        // invokeAndWait blocks until the block ends; catching inside rethrows the original
        // exception instead of an InvocationTargetException.
        SwingUtilities.invokeAndWait {
            try {
                result = block()
            } catch (t: Throwable) {
                error = t
            }
        }
        error?.let { throw it }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }
}
