/*
 * Checks a licence's validity period and its list of apps.
 */
package com.brilabex.driving.licensing.license_file

import com.brilabex.driving.licensing.InvalidLicenseException
import java.util.Date

/**
 * The signed payload of a licence: the period it is valid in and the apps it is issued for.
 * Gson fills it, so fields missing from the payload are null.
 */
class License(
    val validFrom: Date?,
    val validUntil: Date?,
    val packageNames: List<String>?
) {
    /**
     * Throws unless the licence is valid now for the given app.
     */
    internal fun check(packageName: String, now: Date = Date()) {
        // Missing dates are reported before any date comparison is made.
        val from = validFrom ?: throw InvalidLicenseException("License has no start date.")
        val until = validUntil ?: throw InvalidLicenseException("License has no expiry date.")
        // before and after are strict comparisons, so the exact validFrom and validUntil instants
        // both count as valid.
        if (now.before(from)) throw InvalidLicenseException("License is not valid yet.")
        if (now.after(until)) throw InvalidLicenseException("License has expired.")
        // A null list and an empty list both fail, because != true treats null like false.
        if (packageNames?.contains(packageName) != true) {
            throw InvalidLicenseException("License is not issued for '$packageName'.")
        }
    }
}
