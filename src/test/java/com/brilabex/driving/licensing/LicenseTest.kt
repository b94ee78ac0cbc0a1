/*
 * Checks licence handling at three levels: Driving.initialize with a well-formed licence whose
 * signature does not verify, LicenseProvider.parseLicense on malformed strings, and License.check
 * on a validity period and package list. A licence is three base64url parts joined by dots:
 * header, payload and signature. Each refusal is an InvalidLicenseException whose message the
 * tests compare, and a refused initialize must leave no user, settings, instance or service
 * behind.
 */
package com.brilabex.driving.licensing

import android.app.Notification
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.util.Base64
import com.brilabex.driving.Configuration
import com.brilabex.driving.Driving
import com.brilabex.driving.LibSettings
import com.brilabex.driving.TestSdk
import com.brilabex.driving.UserType
import com.brilabex.driving.VehicleSettings
import com.brilabex.driving.core.user.UserManager
import com.brilabex.driving.licensing.license_file.License
import com.brilabex.driving.notification.NotificationProvider
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor

/** Needs the engine library (the licence key comes from it). */
@RunWith(RobolectricTestRunner::class)
class LicenseTest {
    private val context get() = TestSdk.context

    @Before
    fun setUp() = TestSdk.reset()

    /**
     * URL-safe alphabet, no padding and no line breaks, as each dot-separated part requires.
     */
    private fun b64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP or Base64.URL_SAFE or Base64.NO_PADDING)

    private val payload = b64("""{"validFrom":"2020-01-01T00:00:00.000+00:00","validUntil":"2099-01-01T00:00:00.000+00:00","packageNames":["com.brilabex.aura"]}""")
    /**
     * Three parts of the right shape whose last part does not verify, so only the signature step
     * can refuse it.
     */
    private val signedLooking = "${b64("""{"alg":"RS256"}""")}.$payload.${b64("x".repeat(256))}"

    /**
     * Null when parseLicense accepts the string, otherwise the refusal message.
     */
    private fun refusal(license: String): String? = try {
        LicenseProvider.INSTANCE.parseLicense(license)
        null
    } catch (e: InvalidLicenseException) {
        e.message
    }

    @Test
    fun initializeWithAnyLicenseIsInvalidAndStartsNothing() {
        val sensors = shadowOf(context.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
        val notifications = object : NotificationProvider {
            override fun getTripDetectionNotification() = Notification()
            override fun getTripDetectionNotificationId() = 1
            override fun getTripStartedNotification(): Notification? = null
            override fun getTripStartedNotificationId() = -1
        }
        val initializer = Driving.Initializer(
            context, "client", "user", BrilabexLicense.KeyString(signedLooking), UserType.User, notifications,
            Configuration.Builder().build(), VehicleSettings.Builder().build(), "SK"
        )

        // Initialisation reports the verification failure as a returned state instead of throwing
        // it.
        assertEquals(Driving.InitState.InvalidLicense("Signature was not verified."), Driving.initialize(initializer))
        assertFalse(Driving.isInitialized())
        assertNull(Driving.getNullableInstance())
        assertFalse(UserManager.INSTANCE.isCurrentUserSet)
        assertNull(LibSettings.get(context).clientId)
        val app = shadowOf(TestSdk.context as android.app.Application)
        assertNull(app.nextStartedService)
        assertEquals(0, app.boundServiceConnections.size)
    }

    @Test
    fun parseLicenseRefusesMalformedAndUnverifiedLicenses() {
        // Two parts fail the format check before any decoding is tried.
        assertEquals("Invalid license format.", refusal("header.payload"))
        // A one-character part cannot be decoded from base64, so decoding fails before the
        // signature is checked.
        assertEquals("Failed to decode license.", refusal("header.$payload.a"))
        assertEquals("Signature was not verified.", refusal(signedLooking))
        // An AssetFile licence is read from the app's assets, and a missing file gets its own
        // message.
        assertEquals("License file 'missing.lic' was not found in assets.",
            try { BrilabexLicense.AssetFile("missing.lic").read(context); null } catch (e: InvalidLicenseException) { e.message })
    }

    @Test
    fun licenseContentIsCheckedForPeriodAndApp() {
        val now = Date(1_700_000_000_000)
        // Null bounds and a null package list are passed to License as given; a null result means
        // the licence was accepted.
        fun check(from: Long?, until: Long?, packages: List<String>?) = try {
            License(from?.let(::Date), until?.let(::Date), packages).check("com.app", now)
            null
        } catch (e: InvalidLicenseException) {
            e.message
        }
        // An end one millisecond after now is still valid.
        assertNull(check(0, now.time + 1, listOf("com.app")))
        assertEquals("License has expired.", check(0, now.time - 1, listOf("com.app")))
        assertEquals("License is not valid yet.", check(now.time + 1, now.time + 2, listOf("com.app")))
        assertEquals("License is not issued for 'com.app'.", check(0, now.time + 1, listOf("com.other")))
        // A missing end date is refused even when everything else matches.
        assertEquals("License has no expiry date.", check(0, null, listOf("com.app")))
        // A licence with no package list must be refused; accepting it fails the test.
        if (check(0, now.time + 1, null) == null) fail("A licence must name its apps")
    }
}
