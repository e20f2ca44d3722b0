/*
 * Checks the pure rules of the support functions without a session: timestamp parsing, id-set
 * parsing, acceptance of API base URLs, and that resources resolve from both the host app's R
 * class and the module's.
 */
package uts.sdk.modules.yxmNativeNotifications

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NativeNotificationRulesTest {
  @Test
  fun isoTimestampsHonourOffsetAndFractionAndRefuseTheRest() {
    assertEquals(1_781_596_800_000L, parseIsoTimestamp("2026-06-16T08:00:00Z"))
    // 10:00 at +02:00 is the same instant as 08:00Z above, plus 250 ms from ".25".
    assertEquals(1_781_596_800_250L, parseIsoTimestamp("2026-06-16T10:00:00.25+02:00"))
    // Month 13 is refused by the non-lenient calendar.
    assertEquals(0L, parseIsoTimestamp("2026-13-16T08:00:00Z"))
    // Text the pattern does not match.
    assertEquals(0L, parseIsoTimestamp("yesterday"))
  }

  @Test
  fun idSetsKeepTrimmedNonBlankStrings() {
    // Trimmed, with the blank string, the number and null dropped.
    assertEquals(setOf("a", "b"), parseStringSet("""[" a ", "", "b", 3, null]"""))
    // An object is not an array, so the set is empty.
    assertEquals(emptySet<String>(), parseStringSet("""{"a": 1}"""))
  }

  @Test
  fun apiBaseUrlNeedsHttpsOrPermittedCleartextAndAHost() {
    val context = RuntimeEnvironment.getApplication()
    assertTrue(isAllowedApiBaseUrl(context, "https://api.example.com/v1"))
    // Relies on the test runtime permitting cleartext to the loopback host.
    assertTrue(isAllowedApiBaseUrl(context, "http://127.0.0.1:8080"))
    assertFalse(isAllowedApiBaseUrl(context, "ftp://x"))
    // No host, so it is refused despite https.
    assertFalse(isAllowedApiBaseUrl(context, "https:///path"))
  }

  @Test
  fun resourcesOfBothRClassesLoad() {
    val context = RuntimeEnvironment.getApplication()
    // The host app's own string, loaded through its R class.
    assertEquals("Talbetec", context.getString(com.talbetec.app.R.string.app_name))
    assertNotNull(context.getDrawable(R.drawable.yxm_ic_notification))
  }
}
