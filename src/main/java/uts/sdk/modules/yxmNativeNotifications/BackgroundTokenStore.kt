/*
 * Keeps the background API token in shared preferences. On API 23 and later it is encrypted with
 * an AES-GCM key held in the Android Keystore; below that it is stored as plain text. save writes
 * the ciphertext and its IV as Base64 and removes the other form. read reverses this and returns
 * null when a part is missing or decryption fails, and clear removes every form.
 */
package uts.sdk.modules.yxmNativeNotifications

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal object BackgroundTokenStore {
  fun save(
    context: Context,
    token: String
  ): Boolean {
    val prefs = NativeNotificationState.prefs(context)
    // Keystore-backed AES keys need API 23, so older devices store the token unencrypted and drop
    // any encrypted entries.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      prefs.edit().putString(PreferenceKeys.TOKEN_PLAIN, token).remove(PreferenceKeys.TOKEN).remove(PreferenceKeys.TOKEN_IV).apply()
      return true
    }
    return try {
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      // No IV is supplied, so the cipher generates a fresh one per save. It must be stored with
      // the ciphertext for read to work.
      cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
      val encrypted = cipher.doFinal(token.toByteArray(StandardCharsets.UTF_8))
      prefs.edit()
        .putString(PreferenceKeys.TOKEN, Base64.encodeToString(encrypted, Base64.NO_WRAP))
        .putString(PreferenceKeys.TOKEN_IV, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
        .remove(PreferenceKeys.TOKEN_PLAIN)
        .apply()
      true
    } catch (e: Exception) {
      false
    }
  }

  fun read(context: Context): String? {
    val prefs = NativeNotificationState.prefs(context)
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return prefs.getString(PreferenceKeys.TOKEN_PLAIN, null)
    }
    val encryptedToken = prefs.getString(PreferenceKeys.TOKEN, null) ?: return null
    val iv = prefs.getString(PreferenceKeys.TOKEN_IV, null) ?: return null
    return try {
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      cipher.init(
        Cipher.DECRYPT_MODE,
        getOrCreateKey(),
        GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP))
      )
      String(cipher.doFinal(Base64.decode(encryptedToken, Base64.NO_WRAP)), StandardCharsets.UTF_8)
    } catch (e: Exception) {
      null
    }
  }

  fun clear(context: Context) {
    NativeNotificationState.prefs(context).edit().remove(PreferenceKeys.TOKEN).remove(PreferenceKeys.TOKEN_IV).remove(PreferenceKeys.TOKEN_PLAIN).apply()
  }

  private fun getOrCreateKey(): SecretKey {
    val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    val existing = keyStore.getKey("yxm_background_notification_token", null)
    // The key lives under a fixed alias, so later reads decrypt earlier saves. It is generated
    // only on first use.
    if (existing is SecretKey) return existing
    val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    val spec = KeyGenParameterSpec.Builder(
      "yxm_background_notification_token",
      KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
    )
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .build()
    keyGenerator.init(spec)
    return keyGenerator.generateKey()
  }
}
