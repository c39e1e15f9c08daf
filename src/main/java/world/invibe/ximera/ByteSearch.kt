/*
 * Encodes text as little-endian UTF-16 bytes and finds the first offset of one byte array inside
 * another by a plain scan.
 */
package world.invibe.ximera

fun encodeUtf16Le(text: String): ByteArray {
    val out = ByteArray(text.length * 2)
    var i = 0
    for (ch in text) {
        val c = ch.code
        // Low byte first, so 'A' (0x41) becomes 41 00.
        out[i++] = (c and 0xff).toByte()
        out[i++] = (c shr 8).toByte()
    }
    return out
}

fun byteIndexOf(haystack: ByteArray, needle: ByteArray): Int {
    // An empty needle returns -1, not 0.
    if (needle.isEmpty() || needle.size > haystack.size) return -1
    outer@ for (i in 0..haystack.size - needle.size) {
        if (haystack[i] != needle[0]) continue
        for (j in 1 until needle.size) if (haystack[i + j] != needle[j]) continue@outer
        return i
    }
    return -1
}
