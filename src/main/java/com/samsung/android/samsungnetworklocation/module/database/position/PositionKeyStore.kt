/*
 * Wraps a byte array under an AES key held in the Android Keystore under one fixed alias, and
 * saves the wrapped result through PrefStore. createKey must run before encryptKey or decryptKey,
 * because both fetch the key by that alias; hasKey tells whether the alias already exists.
 * encryptKey packs an IV length prefix, the IV and the ciphertext into one blob, stores it and
 * returns it. loadStoredKey reads that blob back for decryptKey to unpack. Checked crypto
 * exceptions are rethrown as RuntimeException throughout.
 */
package com.samsung.android.samsungnetworklocation.module.database.position

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.samsung.android.samsungnetworklocation.h.PrefStore
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.SecureRandom
import java.security.UnrecoverableKeyException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

class PositionKeyStore(private val context: Context) {

    /**
     * Writer and reader share this order, so the 4-byte IV length prefix reads back as it was
     * written.
     */
    private val byteOrder = ByteOrder.BIG_ENDIAN
    private val random = SecureRandom()
    /**
     * Only hasKey uses this field; encryptKey and decryptKey each load their own KeyStore through
     * PrefStore.
     */
    private val keyStore: KeyStore = PrefStore.instance.loadKeyStore()


    fun hasKey(): Boolean {
        return try {
            keyStore.containsAlias("com.samsung.android.snlp_position_securekey")
        } catch (e: KeyStoreException) {
            throw RuntimeException(e)
        }
    }

    /**
     * Unpacks a blob laid out by encryptKey: a 4-byte IV length, then the IV, then the ciphertext.
     * The ciphertext length is the blob size minus 32 minus the IV length, so the bytes after it
     * are never read. Example: a 128-byte blob with an IV length of 16 gives 128 - 32 - 16 = 80
     * bytes of ciphertext.
     */
    fun decryptKey(ivAndEncryptedKey: ByteArray): ByteArray {
        val cipher = PrefStore.instance.createCipher()
        val ks = PrefStore.instance.loadKeyStore()

        val byteBuffer = ByteBuffer.wrap(ivAndEncryptedKey)
        byteBuffer.order(byteOrder)
        val alreadyIvSize = byteBuffer.int
        val alreadyIv = ByteArray(alreadyIvSize)
        // A blob shorter than 32 plus the IV length makes this size negative, and the array
        // allocation then throws.
        val alreadyEncryptedKey = ByteArray(ivAndEncryptedKey.size - 32 - alreadyIvSize)
        byteBuffer.get(alreadyIv)
        byteBuffer.get(alreadyEncryptedKey)
        val decryptedKey: ByteArray
        try {
            // getKey returns null when the alias is missing, and the cast then throws outside
            // these catch clauses. The Android Keystore takes no password, hence null.
            val secretKey = ks.getKey("com.samsung.android.snlp_position_securekey", null) as SecretKey
            // Decryption needs the same IV that encryption produced, so it is read from the blob
            // and passed in explicitly.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, IvParameterSpec(alreadyIv))
            decryptedKey = cipher.doFinal(alreadyEncryptedKey)
        } catch (e: InvalidKeyException) {
            throw RuntimeException("key is invalid.")
        } catch (e: UnrecoverableKeyException) {
            throw RuntimeException(e)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: BadPaddingException) {
            throw RuntimeException(e)
        } catch (e: KeyStoreException) {
            throw RuntimeException(e)
        } catch (e: IllegalBlockSizeException) {
            throw RuntimeException(e)
        } catch (e: InvalidAlgorithmParameterException) {
            throw RuntimeException(e)
        }
        return decryptedKey
    }

    /**
     * Uses the same preference names as encryptKey and loadStoredKey; the Keystore key itself
     * stays in place.
     */
    fun removeStoredKey() {
        PrefStore.instance.removeKey(context, "iv_and_encrypted_key_snlp_position", "snlp_position")
    }

    /**
     * Encrypts keyForLocal and writes the packed blob to PrefStore under the names loadStoredKey
     * and removeStoredKey use. It also returns the blob.
     */
    fun encryptKey(keyForLocal: ByteArray): ByteArray {
        val ks = PrefStore.instance.loadKeyStore()
        val iv: ByteArray
        val encryptedKey: ByteArray
        val cipher = PrefStore.instance.createCipher()
        try {
            val secretKey = ks.getKey("com.samsung.android.snlp_position_securekey", null) as SecretKey
            // No IV is supplied, so the cipher generates one; it is read back after doFinal and
            // stored beside the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            encryptedKey = cipher.doFinal(keyForLocal)
            iv = cipher.iv
        } catch (e: InvalidKeyException) {
            throw RuntimeException("key for encryption is invalid", e)
        } catch (e: UnrecoverableKeyException) {
            throw RuntimeException("key for encryption is invalid", e)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("key for encryption is invalid", e)
        } catch (e: KeyStoreException) {
            throw RuntimeException("key for encryption is invalid", e)
        } catch (e: BadPaddingException) {
            throw RuntimeException("key for encryption is invalid", e)
        } catch (e: IllegalBlockSizeException) {
            throw RuntimeException("key for encryption is invalid", e)
        }
        // The layout reserves 32 bytes, but the length prefix uses only 4, which leaves 28
        // trailing zero bytes. decryptKey subtracts the same 32, so both sides must change
        // together. Example: a 16-byte IV and 80 bytes of ciphertext give 16 + 32 + 80 = 128
        // bytes.
        val ivAndEncryptedKey = ByteArray(iv.size + 32 + encryptedKey.size)
        val byteBuffer = ByteBuffer.wrap(ivAndEncryptedKey)
        byteBuffer.order(byteOrder)
        byteBuffer.putInt(iv.size)
        byteBuffer.put(iv)
        byteBuffer.put(encryptedKey)
        PrefStore.instance.putEncryptedKey(context, ivAndEncryptedKey, "iv_and_encrypted_key_snlp_position", "snlp_position")
        return ivAndEncryptedKey
    }

    /**
     * Each call returns 64 fresh bytes from the shared SecureRandom.
     */
    fun newRandomBytes(): ByteArray {
        val randomBytes = ByteArray(64) // 512 bits
        random.nextBytes(randomBytes)
        return randomBytes
    }

    /**
     * Generates an AES key in the Android Keystore under the fixed alias, limited to CBC with
     * PKCS7 padding and needing no user authentication. Keystore enforces these limits, so the
     * cipher from PrefStore.createCipher must use the same mode and padding or init fails in
     * encryptKey and decryptKey.
     */
    fun createKey() {
        val kg: KeyGenerator
        try {
            kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,"AndroidKeyStore")
        } catch (e: NullPointerException) {
            throw RuntimeException(e)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: NoSuchProviderException) {
            throw RuntimeException(e)
        } catch (e: IllegalArgumentException) {
            throw RuntimeException(e)
        }
        val alias = "com.samsung.android.snlp_position_securekey"
        val purpose = KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        val parameterSpec = KeyGenParameterSpec.Builder(alias, purpose)
            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
            .setUserAuthenticationRequired(false)
            .build()
        // Any failure while initialising or generating reaches the caller as a RuntimeException
        // that wraps the cause.
        try {
            kg.init(parameterSpec)
            kg.generateKey()
        } catch (e: InvalidAlgorithmParameterException) {
            throw RuntimeException(e)
        } catch (e: RuntimeException) {
            throw RuntimeException(e)
        }
    }

    /**
     * The result may be null; a blob written by encryptKey can be passed to decryptKey unchanged.
     */
    fun loadStoredKey(): ByteArray? {
        return PrefStore.instance.getEncryptedKey(context, "iv_and_encrypted_key_snlp_position", "snlp_position")
    }
}
