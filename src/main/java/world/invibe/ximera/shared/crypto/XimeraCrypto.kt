/*
 * Implements ChaCha20 and Poly1305 in plain Int and Long arithmetic and combines them to mask and
 * tag a two-byte length. chacha20Xor reads key and nonce bytes as little-endian words. It calls
 * chacha20Block once per 64-byte chunk with a rising counter and XORs the keystream into a copy of
 * the data. poly1305Sum tags any byte array under a 32-byte key and keeps its accumulator in five
 * 26-bit limbs. encryptLength takes the Poly1305 key and a two-byte mask from the first keystream
 * block; no state is kept between calls.
 */
package world.invibe.ximera.shared.crypto

/** Cryptographic primitives for Ximera. */
object XimeraCrypto {

    /** Rotate left for ChaCha20 quarter round. */
    private fun rotateLeft(v: Int, n: Int): Int = (v shl n) or (v ushr (32 - n))

    /** Quarter round for ChaCha20. */
    private fun quarterRound(x: IntArray, a: Int, b: Int, c: Int, d: Int) {
        // Int addition wraps modulo 2^32, as the cipher's word arithmetic requires; rotateLeft
        // uses ushr so the sign bit is not smeared into the rotated-in bits.
        x[a] += x[b]; x[d] = rotateLeft(x[d] xor x[a], 16)
        x[c] += x[d]; x[b] = rotateLeft(x[b] xor x[c], 12)
        x[a] += x[b]; x[d] = rotateLeft(x[d] xor x[a], 8)
        x[c] += x[d]; x[b] = rotateLeft(x[b] xor x[c], 7)
    }

    /** ChaCha20 block function. */
    fun chacha20Block(key: IntArray, nonce: IntArray, counter: Int): IntArray {
        // State layout: constants in words 0..3, key in 4..11, counter in 12, nonce in 13..15.
        val constants = intArrayOf(0x61707865, 0x3320646e, 0x79622d32, 0x6b206574)
        val state = IntArray(16)
        
        // Initialize state
        constants.copyInto(state, 0)
        // copyInto throws if key has more than 8 ints or nonce more than 3; shorter arrays leave
        // the remaining words zero.
        key.copyInto(state, 4)
        state[12] = counter
        nonce.copyInto(state, 13)
        
        // Rounds run on a copy so the input state is still intact for the final addition.
        val workingState = state.copyOf()
        
        // 20 rounds (10 double-rounds)
        repeat(10) {
            // Column rounds
            quarterRound(workingState, 0, 4, 8, 12)
            quarterRound(workingState, 1, 5, 9, 13)
            quarterRound(workingState, 2, 6, 10, 14)
            quarterRound(workingState, 3, 7, 11, 15)
            
            // Diagonal rounds
            quarterRound(workingState, 0, 5, 10, 15)
            // Diagonals pair each first-row word with the next column in each later row, wrapping,
            // e.g. 1 with 6, 11 and 12.
            quarterRound(workingState, 1, 6, 11, 12)
            quarterRound(workingState, 2, 7, 8, 13)
            quarterRound(workingState, 3, 4, 9, 14)
        }
        
        // Adding the input state back, wrapping modulo 2^32, yields the keystream block; the
        // rounds alone could be run backwards.
        for (i in 0 until 16) {
            state[i] += workingState[i]
        }
        
        return state
    }
    
    /** XOR data with ChaCha20 keystream. */
    fun chacha20Xor(data: ByteArray, key: ByteArray, nonce: ByteArray, counter: Int = 0): ByteArray {
        // Convert key bytes to int array (32 bytes -> 8 ints)
        val intKey = IntArray(8)
        for (i in 0 until 8) {
            // Little-endian: key bytes 01 02 03 04 give 0x04030201; dataAt yields 0 past the end,
            // so a short key is zero-padded and bytes after the 32nd are ignored.
            intKey[i] = (dataAt(key, i * 4).toInt() and 0xFF) or
                       ((dataAt(key, i * 4 + 1).toInt() and 0xFF) shl 8) or
                       ((dataAt(key, i * 4 + 2).toInt() and 0xFF) shl 16) or
                       ((dataAt(key, i * 4 + 3).toInt() and 0xFF) shl 24)
        }
        
        // Convert nonce bytes to int array (12 bytes -> 3 ints)
        val intNonce = IntArray(3)
        for (i in 0 until 3) {
            // Same reading for the nonce: three words from bytes 0..11, zero past its end.
            intNonce[i] = (dataAt(nonce, i * 4).toInt() and 0xFF) or
                         ((dataAt(nonce, i * 4 + 1).toInt() and 0xFF) shl 8) or
                         ((dataAt(nonce, i * 4 + 2).toInt() and 0xFF) shl 16) or
                         ((dataAt(nonce, i * 4 + 3).toInt() and 0xFF) shl 24)
        }
        
        // Works on a copy so the caller's array is unchanged; XOR with the same keystream undoes
        // itself, so one call both encrypts and decrypts.
        val result = data.copyOf()
        
        var blockIdx = 0
        // One block per started 64-byte chunk: 100 bytes run blockIdx 0 and 1; empty data skips
        // the loop and returns an empty array.
        while (blockIdx * 64 < data.size) {
            // Block n uses counter + n; the Int sum wraps past Int.MAX_VALUE.
            val keystream = chacha20Block(intKey, intNonce, counter + blockIdx)
            
            // Convert keystream ints to bytes
            val keystreamBytes = ByteArray(64)
            for (i in 0 until 16) {
                keystreamBytes[i * 4] = (keystream[i] and 0xFF).toByte()
                keystreamBytes[i * 4 + 1] = ((keystream[i] ushr 8) and 0xFF).toByte()
                keystreamBytes[i * 4 + 2] = ((keystream[i] ushr 16) and 0xFF).toByte()
                keystreamBytes[i * 4 + 3] = ((keystream[i] ushr 24) and 0xFF).toByte()
            }
            
            // XOR with data
            for (i in 0 until 64) {
                val dataIdx = blockIdx * 64 + i
                // Stops inside the last partial block, e.g. only 36 keystream bytes for block 1 of
                // 100 bytes.
                if (dataIdx >= data.size) break
                result[dataIdx] = (result[dataIdx].toInt() xor keystreamBytes[i].toInt()).toByte()
            }
            
            blockIdx++
        }
        
        return result
    }
    
    /** Generic safe byte getter. */
    private fun dataAt(arr: ByteArray, i: Int): Byte {
        return if (i < arr.size) arr[i] else 0
    }


    /** Poly1305 universal hash function. */
    fun poly1305Sum(data: ByteArray, key: ByteArray): ByteArray {
        // Key bytes 0..15 form the multiplier r, bytes 16..31 the value s added at the end.
        if (key.size != 32) throw IllegalArgumentException("Poly1305 key must be 32 bytes")
        
        val clampedR = ByteArray(16)
        for (i in 0 until 16) {
            // Clamping clears the top four bits of bytes 3, 7, 11, 15 and the low two bits of
            // bytes 4, 8, 12; e.g. 0xFF at index 3 becomes 0x0F.
            var b = key[i].toInt() and 0xFF
            when (i) {
                3, 7, 11, 15 -> b = b and 0x0F
                4, 8, 12 -> b = b and 0xFC
            }
            clampedR[i] = b.toByte()
        }
        
        fun getUint32(arr: ByteArray, offset: Int): Long {
            val b0 = dataAt(arr, offset).toLong() and 0xFF
            val b1 = dataAt(arr, offset + 1).toLong() and 0xFF
            val b2 = dataAt(arr, offset + 2).toLong() and 0xFF
            val b3 = dataAt(arr, offset + 3).toLong() and 0xFF
            return b0 or (b1 shl 8) or (b2 shl 16) or (b3 shl 24)
        }

        // r is split into 26-bit limbs at bit offsets 0, 26, 52, 78, 104, reached by byte offset
        // plus shift, e.g. 3*8 + 2 = 26.
        val r0 = (getUint32(clampedR, 0)) and 0x3ffffffL
        val r1 = ( (getUint32(clampedR, 3)) ushr 2) and 0x3ffffffL
        val r2 = ( (getUint32(clampedR, 6)) ushr 4) and 0x3ffffffL
        val r3 = ( (getUint32(clampedR, 9)) ushr 6) and 0x3ffffffL
        val r4 = ( (getUint32(clampedR, 12)) ushr 8) and 0x3ffffffL
        
        var h0 = 0L
        var h1 = 0L
        var h2 = 0L
        var h3 = 0L
        var h4 = 0L
        
        val len = data.size
        var offset = 0
        
        while (offset < len) {
            // Data goes 16 bytes at a time; a shorter tail, such as the last 4 of 20 bytes, is its
            // own block.
            val blockSize = if (len - offset < 16) len - offset else 16
            val temp = ByteArray(17)
            for (i in 0 until blockSize) temp[i] = data[offset + i]
            // A 1 byte follows the block's data: temp[16] (bit 128) for a full block, temp[4] (bit
            // 32) for a 4-byte tail, so trailing zero bytes still change the tag.
            temp[blockSize] = 1 
            
            val b0 = (getUint32(temp, 0)) and 0x3ffffffL
            val b1 = ( (getUint32(temp, 3)) ushr 2) and 0x3ffffffL
            val b2 = ( (getUint32(temp, 6)) ushr 4) and 0x3ffffffL
            val b3 = ( (getUint32(temp, 9)) ushr 6) and 0x3ffffffL
            // The top limb takes bits 104..127 plus the temp[16] byte, which lands at bit 24 of
            // the limb.
            val b4 = ( (getUint32(temp, 12)) ushr 8 or ((temp[16].toLong() and 0xFF) shl 24)) and 0x3ffffffL
            
            h0 += b0; h1 += b1; h2 += b2; h3 += b3; h4 += b4
            
            // Limb product modulo 2^130 - 5: parts landing at limb 5 or higher wrap down times 5,
            // because 2^130 is congruent to 5.
            val d0 = h0 * r0 + 5 * (h1 * r4 + h2 * r3 + h3 * r2 + h4 * r1)
            val d1 = h0 * r1 + h1 * r0 + 5 * (h2 * r4 + h3 * r3 + h4 * r2)
            val d2 = h0 * r2 + h1 * r1 + h2 * r0 + 5 * (h3 * r4 + h4 * r3)
            val d3 = h0 * r3 + h1 * r2 + h2 * r1 + h3 * r0 + 5 * (h4 * r4)
            val d4 = h0 * r4 + h1 * r3 + h2 * r2 + h3 * r1 + h4 * r0
            
            // Carries bring each limb under 2^26; the carry out of h4 re-enters h0 times 5, and h1
            // may sit slightly above 2^26 until the next pass.
            var c = d0 ushr 26
            h0 = d0 and 0x3ffffffL
            var d1_c = d1 + c
            c = d1_c ushr 26
            h1 = d1_c and 0x3ffffffL
            var d2_c = d2 + c
            c = d2_c ushr 26
            h2 = d2_c and 0x3ffffffL
            var d3_c = d3 + c
            c = d3_c ushr 26
            h3 = d3_c and 0x3ffffffL
            var d4_c = d4 + c
            c = d4_c ushr 26
            h4 = d4_c and 0x3ffffffL
            h0 += c * 5
            c = h0 ushr 26
            h0 = h0 and 0x3ffffffL
            h1 += c
            
            offset += 16
        }
        
        // A full carry pass normalizes every limb before the comparison; for empty data h is still
        // zero and the tag equals s.
        var c = h0 ushr 26
        h0 = h0 and 0x3ffffffL
        h1 += c
        c = h1 ushr 26
        h1 = h1 and 0x3ffffffL
        h2 += c
        c = h2 ushr 26
        h2 = h2 and 0x3ffffffL
        h3 += c
        c = h3 ushr 26
        h3 = h3 and 0x3ffffffL
        h4 += c
        c = h4 ushr 26
        h4 = h4 and 0x3ffffffL
        h0 += c * 5
        c = h0 ushr 26
        h0 = h0 and 0x3ffffffL
        h1 += c
        
        // g = h + 5 with carries; if g4 exceeds 26 bits, h was at least 2^130 - 5, and g minus
        // that top bit is h reduced by the modulus, so h takes g's limbs.
        var g0 = h0 + 5
        c = g0 ushr 26
        g0 = g0 and 0x3ffffffL
        var g1 = h1 + c
        c = g1 ushr 26
        g1 = g1 and 0x3ffffffL
        var g2 = h2 + c
        c = g2 ushr 26
        g2 = g2 and 0x3ffffffL
        var g3 = h3 + c
        c = g3 ushr 26
        g3 = g3 and 0x3ffffffL
        var g4 = h4 + c
        
        if ((g4 ushr 26) > 0) {
            h0 = g0; h1 = g1; h2 = g2; h3 = g3; h4 = g4 and 0x3ffffffL
        }
        
        // Repacks the 26-bit limbs into four 32-bit words, e.g. word 0 is h0 plus the low 6 bits
        // of h1; the mask drops bits belonging to the next word.
        val hVal0 = (h0 or (h1 shl 26)) and 0xffffffffL
        val hVal1 = (h1 ushr 6 or (h2 shl 20)) and 0xffffffffL
        val hVal2 = (h2 ushr 12 or (h3 shl 14)) and 0xffffffffL
        val hVal3 = (h3 ushr 18 or (h4 shl 8)) and 0xffffffffL
        
        val s0 = getUint32(key, 16) and 0xffffffffL
        val s1 = getUint32(key, 20) and 0xffffffffL
        val s2 = getUint32(key, 24) and 0xffffffffL
        val s3 = getUint32(key, 28) and 0xffffffffL
        
        var carry = 0L
        // Adds s word by word with carry; the carry out of the top word is dropped, giving (h + s)
        // modulo 2^128.
        var sum0 = hVal0 + s0 + carry; carry = sum0 ushr 32; sum0 = sum0 and 0xffffffffL
        var sum1 = hVal1 + s1 + carry; carry = sum1 ushr 32; sum1 = sum1 and 0xffffffffL
        var sum2 = hVal2 + s2 + carry; carry = sum2 ushr 32; sum2 = sum2 and 0xffffffffL
        var sum3 = hVal3 + s3 + carry; sum3 = sum3 and 0xffffffffL
        
        val tag = ByteArray(16)
        tag[0] = (sum0 and 0xff).toByte(); tag[1] = ((sum0 ushr 8) and 0xff).toByte()
        tag[2] = ((sum0 ushr 16) and 0xff).toByte(); tag[3] = ((sum0 ushr 24) and 0xff).toByte()
        tag[4] = (sum1 and 0xff).toByte(); tag[5] = ((sum1 ushr 8) and 0xff).toByte()
        tag[6] = ((sum1 ushr 16) and 0xff).toByte(); tag[7] = ((sum1 ushr 24) and 0xff).toByte()
        tag[8] = (sum2 and 0xff).toByte(); tag[9] = ((sum2 ushr 8) and 0xff).toByte()
        tag[10] = ((sum2 ushr 16) and 0xff).toByte(); tag[11] = ((sum2 ushr 24) and 0xff).toByte()
        tag[12] = (sum3 and 0xff).toByte(); tag[13] = ((sum3 ushr 8) and 0xff).toByte()
        tag[14] = ((sum3 ushr 16) and 0xff).toByte(); tag[15] = ((sum3 ushr 24) and 0xff).toByte()
        
        return tag
    }

    /** Encrypt a 2-byte length and return it with its Poly1305 tag. */
    suspend fun encryptLength(length: Int, keyLen: ByteArray, nonce: ByteArray): Pair<ByteArray, ByteArray> {
        // XORing 64 zero bytes at counter 0 returns the raw keystream of block 0.
        val zeroBlock = ByteArray(64) { 0 }
        val keystream = chacha20Xor(zeroBlock, keyLen, nonce)
        // Bytes 0..31 become the Poly1305 key and bytes 32..33 the length mask, so key and mask do
        // not overlap.
        val polyKey = keystream.sliceArray(0..31)
        val xorMask = keystream.sliceArray(32..33)
        
        val encLength = ByteArray(2)
        // Big-endian: 300 = 0x012C gives 0x01 xor mask[0] and 0x2C xor mask[1]; toByte keeps 8
        // bits, so bits of length above 16 are lost.
        encLength[0] = ((length ushr 8) xor (xorMask[0].toInt() and 0xFF)).toByte()
        encLength[1] = (length xor (xorMask[1].toInt() and 0xFF)).toByte()
        
        // The tag is computed over the masked bytes, not the plain length, and is returned second
        // in the pair.
        val lenTag = poly1305Sum(encLength, polyKey)
        return encLength to lenTag
    }
}
