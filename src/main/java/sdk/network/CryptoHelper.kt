/*
 * Encrypts strings with AES-GCM under a 256-bit key held in the Android Keystore and returns
 * Base64 text carrying the IV followed by the ciphertext and tag, a layout that decrypt splits
 * apart again. Both directions fetch the key through getOrCreateKey, which creates it under the
 * stored alias on first use, so no setup call is needed beforehand.
 */
package sdk.network

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object CryptoHelper {
    /**
     * Alias of the Keystore entry, stored as UTF-8 bytes and turned into a String in
     * getOrCreateKey; any change to these bytes leads to a new key, and earlier ciphertexts can
     * then no longer be decrypted.
     */
    val KEY_ALIAS = byteArrayOf(
        0x50, 0x33, 0x5F, 0x43, 0x72, 0x6F, 0x77, 0x64, 0x5F, 0x4C, 0x6F, 0x63, 0x61, 0x6C, 0x5F, 0x44, 0x42, 0x5F, 0x4B, 0x65, 0x79
    )

    fun encrypt(plainText: String): String {
        // Empty input gives an empty string rather than an IV plus tag, and decrypt maps an empty
        // string back to empty.
        if (plainText.isEmpty()) return ""
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        // No IV is supplied, so the cipher generates a fresh one on each call; it is read back so
        // it can be stored in front of the ciphertext.
        val iv = cipher.iv
        val ciphertext = cipher.doFinal(plainText.toByteArray(StandardCharsets.UTF_8))
        // With a 12-byte IV, as decrypt expects, a 5-byte UTF-8 input gives 12 + 5 + 16-byte tag =
        // 33 bytes before Base64.
        val combined = ByteBuffer.allocate(iv.size + ciphertext.size)
            .put(iv)
            .put(ciphertext)
            .array()
        return Base64.encodeToString(combined, Base64.NO_WRAP)
    }

    @Throws(Exception::class)
    fun decrypt(encryptedBase64: String): String {
        if (encryptedBase64.isEmpty()) return ""
        val decoded = Base64.decode(encryptedBase64, Base64.NO_WRAP)
        if (decoded.size < 12) { // IV size
            throw IllegalArgumentException("Invalid encrypted data: too short")
        }
        val buffer = ByteBuffer.wrap(decoded)
        val iv = ByteArray(12)
        buffer.get(iv)
        val ciphertext = ByteArray(buffer.remaining())
        buffer.get(ciphertext)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The 128-bit tag length matches the GCM default used when encrypting; a tampered input or
        // a different key makes doFinal throw.
        val spec = GCMParameterSpec(128, iv)
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), spec)
        val plaintext = cipher.doFinal(ciphertext)
        return String(plaintext, StandardCharsets.UTF_8)
    }

    fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        // The Android Keystore has to be loaded before any lookup, and it takes no stream.
        keyStore.load(null)
        val aliasStr = String(KEY_ALIAS, StandardCharsets.UTF_8)
        val secretKey = keyStore.getKey(aliasStr, null)
        // An existing key is reused so that text encrypted in earlier runs stays readable.
        if (secretKey is SecretKey) return secretKey

        val keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore")
        val spec = KeyGenParameterSpec.Builder(
            aliasStr,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()

        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }
}
