/*
 * Seals and opens framed packets for one session, using three keys derived by HMAC-SHA256 from the
 * session's master secret. deriveKeys or importRegistrationKeys must run first, because every
 * other public method reads the key fields and throws IllegalStateException while they are null.
 * encryptPacket writes a 12-byte nonce, then a 2-byte length masked with ChaCha20 keystream under
 * the length key, then a 16-byte Poly1305 tag over that length, and finally the ChaCha20-Poly1305
 * ciphertext. decryptFrames walks back-to-back packets, sizing each with packedFrameLength and
 * opening it with decryptPacket. The padding length is not random: both sides compute it from an
 * HMAC of the data under the pad key.
 */
package world.invibe.ximera.shared.crypto

import dev.whyoleg.cryptography.CryptographyProvider
import dev.whyoleg.cryptography.DelicateCryptographyApi
import dev.whyoleg.cryptography.algorithms.ChaCha20Poly1305
import dev.whyoleg.cryptography.algorithms.HMAC
import dev.whyoleg.cryptography.algorithms.SHA256

import dev.whyoleg.cryptography.random.CryptographyRandom

import world.invibe.ximera.shared.protocol.HandshakeAuth
import world.invibe.ximera.shared.protocol.SessionParameters

/**
 * [provider] is the process default; a second party in the same JVM (the exit stand-in) passes its
 * own, since JDK 17's ChaCha20-Poly1305 refuses to re-initialize a pooled Cipher with the key and
 * nonce it last used, as decrypting a packet encrypted in the same pool would.
 */
@OptIn(DelicateCryptographyApi::class)
class CryptoManager(
    private val params: SessionParameters,
    private val provider: CryptographyProvider = CryptographyProvider.Default,
) {

    /**
     * The three derived keys, each a 32-byte HMAC-SHA256 output; they stay null until deriveKeys
     * or importRegistrationKeys sets them.
     */
    private var keyLen: ByteArray? = null
    private var keyData: ByteArray? = null
    private var keyPad: ByteArray? = null

    /**
     * Decodes key as a raw HMAC-SHA256 key through this instance's provider and returns the
     * 32-byte MAC of data; a new key object is built on every call.
     */
    private suspend fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray {
        val hmac = provider.get(HMAC)
        val hmacKey = hmac.keyDecoder(SHA256).decodeFromByteArray(HMAC.Key.Format.RAW, key)
        return hmacKey.signatureGenerator().generateSignature(data)
    }

    suspend fun deriveKeys() {
        // Each key is the MAC of a fixed label under the master secret, so two parties holding the
        // same master secret derive identical keys.
        keyLen = hmacSha256(params.masterSecret, "zerox-404-key-len".encodeToByteArray())
        keyData = hmacSha256(params.masterSecret, "zerox-404-key-data".encodeToByteArray())
        keyPad = hmacSha256(params.masterSecret, "zerox-404-key-pad".encodeToByteArray())
    }

    suspend fun handshakePskIdentity(connId: Int, ticket: String?): ByteArray {
        val pad = keyPad ?: throw IllegalStateException("Keys not derived")
        val bindInput = HandshakeAuth.bindMacInput(connId)
        val mac = hmacSha256(pad, bindInput)
        // The MAC under the pad key binds the identity to connId; fresh random bytes are drawn on
        // each call and passed along with ticket, which may be null.
        return HandshakeAuth.identityForHandshake(connId, mac, CryptographyRandom.nextBytes(HandshakeAuth.PSK_BIND_PAD_LEN), ticket)
    }

    /** Derived keys as hex strings for registration. */
    fun exportRegistrationKeys(): CryptoRegistrationKeys {
        val kLen = keyLen ?: throw IllegalStateException("Keys not derived")
        val kDat = keyData ?: throw IllegalStateException("Keys not derived")
        val kPad = keyPad ?: throw IllegalStateException("Keys not derived")
        return CryptoRegistrationKeys(
            keyLenHex = kLen.toHexString(),
            keyDataHex = kDat.toHexString(),
            keyPadHex = kPad.toHexString(),
        )
    }

    /** Takes derived keys in their registration form, as the exit receives them; the reverse of [exportRegistrationKeys]. */
    fun importRegistrationKeys(keys: CryptoRegistrationKeys) {
        // Replaces any keys already held, without calling deriveKeys.
        keyLen = keys.keyLenHex.hexToByteArray()
        keyData = keys.keyDataHex.hexToByteArray()
        keyPad = keys.keyPadHex.hexToByteArray()
    }

    /**
     * Adding 0x100 always gives three hex digits, so substring(1) keeps exactly two with a leading
     * zero; byte 0x0A becomes 0x10A, "10a", then "0a". The output is lowercase.
     */
    private fun ByteArray.toHexString(): String =
        joinToString(separator = "") { byte ->
            val code = (byte.toInt() and 0xFF) + 0x100
            code.toString(16).substring(1)
        }

    suspend fun encryptPacket(data: ByteArray, connId: Int): ByteArray {
        val kData = keyData ?: throw IllegalStateException("Keys not derived")
        val kLen = keyLen ?: throw IllegalStateException("Keys not derived")
        val kPad = keyPad ?: throw IllegalStateException("Keys not derived")

        // Padding Length 

        val dataHash = hmacSha256(kPad, data)
        // Big-endian value of the first four MAC bytes, held in a Long so the top bit cannot make
        // it negative; bytes 00 00 01 05 give 261, and 261 % 128 gives 5 padding bytes.
        val h32 = ((dataHash[0].toLong() and 0xFF) shl 24) or
                ((dataHash[1].toLong() and 0xFF) shl 16) or
                ((dataHash[2].toLong() and 0xFF) shl 8) or
                (dataHash[3].toLong() and 0xFF)
        // Always in 0..127, and it depends only on data and the pad key, which lets decryptPacket
        // recompute and check it.
        val paddingLength = (h32 % 128).toInt()
        val padding = CryptographyRandom.nextBytes(paddingLength)


        // Plaintext layout: 4-byte big-endian connId, 2-byte data length, data, then padding; the
        // length field keeps only the low 16 bits of data.size.
        val plaintext = ByteArray(6 + data.size + paddingLength)
        plaintext[0] = (connId shr 24).toByte()
        plaintext[1] = (connId shr 16).toByte()
        plaintext[2] = (connId shr 8).toByte()
        plaintext[3] = connId.toByte()
        plaintext[4] = (data.size shr 8).toByte()
        plaintext[5] = (data.size and 0xFF).toByte()
        data.copyInto(plaintext, 6)
        padding.copyInto(plaintext, 6 + data.size)


        // One fresh nonce per packet serves both the payload AEAD under the data key and the
        // length keystream under the length key.
        val payloadNonce = CryptographyRandom.nextBytes(12)


        val alg = provider.get(ChaCha20Poly1305)
        val aeadKey = alg.keyDecoder().decodeFromByteArray(ChaCha20Poly1305.Key.Format.RAW, kData)
        val cipher = aeadKey.cipher()

        // The output is the ciphertext followed by the 16-byte tag, so payloadLen is the plaintext
        // size plus 16.
        val ciphertextWithTag = cipher.encryptWithIv(payloadNonce, plaintext)
        val payloadLen = ciphertextWithTag.size


        val zeros = ByteArray(64)
        // Encrypting 64 zero bytes yields raw keystream. Bytes 0..31 become a one-time Poly1305
        // key and bytes 32..33 mask the length, so the receiver can rebuild both from the nonce
        // and the length key.
        val keyStream = XimeraCrypto.chacha20Xor(zeros, kLen, payloadNonce)
        val polyKey = keyStream.sliceArray(0..31)
        val xorMask = keyStream.sliceArray(32..33)

        val encLen = ByteArray(2)
        encLen[0] = ((payloadLen ushr 8) xor (xorMask[0].toInt() and 0xFF)).toByte()
        encLen[1] = ((payloadLen and 0xFF) xor (xorMask[1].toInt() and 0xFF)).toByte()


        // This tag lets a receiver check the masked length before it trusts it.
        val lenTag = XimeraCrypto.poly1305Sum(encLen, polyKey)

        // Assemble Packet
        val packet = ByteArray(30 + ciphertextWithTag.size)
        // Wire layout: nonce at 0..11, masked length at 12..13, length tag at 14..29, AEAD output
        // from 30 on; this is why 30 is the minimum size checked on receipt.
        payloadNonce.copyInto(packet, 0)
        encLen.copyInto(packet, 12)
        lenTag.copyInto(packet, 14)
        ciphertextWithTag.copyInto(packet, 30)

        return packet
    }


    /**
     * Returns 30 plus the decoded length for the frame at index 0. It returns null when the buffer
     * is under 30 bytes, when the tag fails, or when the frame would run past the end. The payload
     * is not opened here.
     */
    private fun packedFrameLength(packet: ByteArray): Int? {
        if (packet.size < 30) return null
        val kLen = keyLen ?: throw IllegalStateException("Keys not derived")
        val payloadNonce = packet.sliceArray(0..11)
        val encLen = packet.sliceArray(12..13)
        val lenTag = packet.sliceArray(14..29)
        val zeros = ByteArray(64)
        val keyStream = XimeraCrypto.chacha20Xor(zeros, kLen, payloadNonce)
        val polyKey = keyStream.sliceArray(0..31)
        val xorMask = keyStream.sliceArray(32..33)
        val expectedTag = XimeraCrypto.poly1305Sum(encLen, polyKey)
        if (!expectedTag.contentEquals(lenTag)) return null
        val decLen = (encLen[0].toInt() and 0xFF xor (xorMask[0].toInt() and 0xFF)).shl(8) or
                (encLen[1].toInt() and 0xFF xor (xorMask[1].toInt() and 0xFF))
        val total = 30 + decLen
        return total.takeIf { it >= 30 && it <= packet.size }
    }

    suspend fun decryptFrames(record: ByteArray): List<Pair<Int, ByteArray>> {
        val out = ArrayList<Pair<Int, ByteArray>>()
        var offset = 0
        // Stops at the first frame that cannot be sized or opened; frames already opened are still
        // returned and any remaining bytes are dropped.
        while (offset + 30 <= record.size) {
            // The copy puts this frame's header at index 0, as packedFrameLength expects.
            val rest = record.copyOfRange(offset, record.size)
            val frameLen = packedFrameLength(rest) ?: break
            val frame = record.copyOfRange(offset, offset + frameLen)
            val pair = decryptPacket(frame) ?: break
            out.add(pair)
            // With frames of 60 and 90 bytes in a 150-byte record, offset goes 0, 60, then 150,
            // and the loop ends.
            offset += frameLen
        }
        return out
    }

    /**
     * Returns the connection id and data, or null for a short packet, a bad length tag, a
     * truncated payload, an AEAD failure, or no matching padding length.
     */
    suspend fun decryptPacket(packet: ByteArray): Pair<Int, ByteArray>? {
        if (packet.size < 30) return null

        val kData = keyData ?: throw IllegalStateException("Keys not derived")
        val kLen = keyLen ?: throw IllegalStateException("Keys not derived")
        val kPad = keyPad ?: throw IllegalStateException("Keys not derived")

        val payloadNonce = packet.sliceArray(0..11)
        val encLen = packet.sliceArray(12..13)
        val lenTag = packet.sliceArray(14..29)


        val zeros = ByteArray(64)
        val keyStream = XimeraCrypto.chacha20Xor(zeros, kLen, payloadNonce)        
        val polyKey = keyStream.sliceArray(0..31)
        val xorMask = keyStream.sliceArray(32..33)


        val expectedTag = XimeraCrypto.poly1305Sum(encLen, polyKey)
        if (!expectedTag.contentEquals(lenTag)) return null


        val decLen = (encLen[0].toInt() and 0xFF xor (xorMask[0].toInt() and 0xFF)).shl(8) or
                (encLen[1].toInt() and 0xFF xor (xorMask[1].toInt() and 0xFF))

        // Bytes beyond 30 + decLen are ignored, so a buffer holding further frames still opens its
        // first one.
        if (packet.size < 30 + decLen) return null

        val cipherData = packet.sliceArray(30 until 30 + decLen)


        val alg = provider.get(ChaCha20Poly1305)
        val aeadKey = alg.keyDecoder().decodeFromByteArray(ChaCha20Poly1305.Key.Format.RAW, kData)
        val cipher = aeadKey.cipher()

        // A failed AEAD tag means the packet is not for these keys; it is refused like a bad length tag.
        val decrypted = try {
            cipher.decryptWithIv(payloadNonce, cipherData)
        } catch (e: Exception) {
            return null
        }


        val connId = ((decrypted[0].toInt() and 0xFF) shl 24) or
                ((decrypted[1].toInt() and 0xFF) shl 16) or
                ((decrypted[2].toInt() and 0xFF) shl 8) or
                (decrypted[3].toInt() and 0xFF)

        // Fast path: trust the length field, then require the leftover bytes to equal the
        // HMAC-derived padding. For example, 40 decrypted bytes with a length of 20 leave 14 bytes
        // of padding, which is accepted only if the MAC of the 20 data bytes reduces to 14.
        if (decrypted.size >= 6) {
            val payloadLength = ((decrypted[4].toInt() and 0xFF) shl 8) or
                    (decrypted[5].toInt() and 0xFF)

            if (6 + payloadLength <= decrypted.size) {
                val actualPaddingLength = decrypted.size - 6 - payloadLength
                if (actualPaddingLength in 0..127) {
                    val finalData = decrypted.sliceArray(6 until 6 + payloadLength)

                    // --- Padding Check ---
                    val l1Hash = hmacSha256(kPad, finalData)
                    val l1PaddingValue = ((l1Hash[0].toLong() and 0xFF) shl 24) or
                            ((l1Hash[1].toLong() and 0xFF) shl 16) or
                            ((l1Hash[2].toLong() and 0xFF) shl 8) or
                            (l1Hash[3].toLong() and 0xFF)
                    val calculatedPadding = (l1PaddingValue % 128).toInt()

                    if (calculatedPadding == actualPaddingLength) {
                        return Pair(connId, finalData)
                    }
                }
            }
        }

        // Otherwise try every padding length on the bytes after the connection id.
        val payloadWithPad = decrypted.sliceArray(4 until decrypted.size)
        // Candidate data here is everything after connId minus p trailing bytes, so it includes
        // the 2-byte length field. The first p in 0..127 whose MAC-derived value equals p is
        // returned.
        for (p in 0..127) {
            if (payloadWithPad.size < p) continue
            val candidateSize = payloadWithPad.size - p
            val candidateData = payloadWithPad.sliceArray(0 until candidateSize)

            val l1Hash = hmacSha256(kPad, candidateData)
            val l1PaddingValue = ((l1Hash[0].toLong() and 0xFF) shl 24) or
                    ((l1Hash[1].toLong() and 0xFF) shl 16) or
                    ((l1Hash[2].toLong() and 0xFF) shl 8) or
                    (l1Hash[3].toLong() and 0xFF)
            val calculatedPadding = (l1PaddingValue % 128).toInt()

            if (calculatedPadding == p) {
                return Pair(connId, candidateData)
            }
        }

        // Reached only when no p in 0..127 matched.
        return null
    }
}
