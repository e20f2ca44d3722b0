/*
 * Stand-in for the device's "AndroidKeyStore" JCA provider, which a phone's platform installs and
 * which Robolectric lacks. Keys live in memory for the life of the process: the KeyStore answers
 * them by alias, and the AES KeyGenerator takes a KeyGenParameterSpec and stores the new key under
 * its alias. The host's part calls install(); only the members the app calls are supported.
 */
package stubs.device

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Registers an in-memory KeyStore and AES KeyGenerator under the AndroidKeyStore name. Unlike the
 * device store, a generated key here is a plain SecretKeySpec whose getEncoded gives its raw
 * bytes, where the device returns null. The purposes, block modes and paddings named in the
 * KeyGenParameterSpec are not enforced on the key.
 */
class AndroidKeyStoreProvider : Provider(NAME, "1.0", "In-memory stand-in for the device key store") {
  init {
    put("KeyStore.$NAME", MemoryKeyStore::class.java.name)
    put("KeyGenerator.AES", AesKeyGenerator::class.java.name)
  }

  class MemoryKeyStore : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}

    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]

    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)

    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)

    override fun engineDeleteEntry(alias: String) {
      keys.remove(alias)
    }

    override fun engineAliases(): Enumeration<String> = keys.keys()

    override fun engineSize() = keys.size

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = unsupported()

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()

    override fun engineGetCertificateChain(alias: String): Array<Certificate> = unsupported()

    override fun engineGetCertificate(alias: String): Certificate = unsupported()

    override fun engineGetCreationDate(alias: String): Date = unsupported()

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()

    override fun engineIsCertificateEntry(alias: String) = false

    override fun engineGetCertificateAlias(cert: Certificate): String = unsupported()

    override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()

    private fun unsupported(): Nothing = throw UnsupportedOperationException("Not supported by the stand-in key store")
  }

  class AesKeyGenerator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
      spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")
    }

    override fun engineInit(random: SecureRandom?) = throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")

    override fun engineInit(keysize: Int, random: SecureRandom?) = throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")

    override fun engineGenerateKey(): SecretKey {
      val spec = spec ?: throw IllegalStateException("Not initialized")
      val bytes = ByteArray(spec.keySize.takeIf { it > 0 }?.div(8) ?: 32).also { SecureRandom().nextBytes(it) }
      return SecretKeySpec(bytes, "AES").also { keys[spec.keystoreAlias] = it }
    }
  }

  companion object {
    const val NAME = "AndroidKeyStore"
    private val keys = ConcurrentHashMap<String, Key>()

    @JvmStatic
    fun install() {
      if (Security.getProvider(NAME) == null) Security.addProvider(AndroidKeyStoreProvider())
    }
  }
}
