/*
 * Mutable settings holder that LowDrivingFeatureKt converts into the driving SDK's vehicle
 * settings, configuration and user type.
 */
package com.brilabex.aura.clazz

class DrivingConfig {
    var countryIso = ""
    var organization = ""
    /**
     * Index read by toFuelType; 0 or any unmapped value becomes NotSet.
     */
    var fuelType = 0
    var sendDataInRoaming = false
    var sendDataOnMobile = false
    var userIdIsDeviceId = false
    var vehicleAxles = 0
    var vehicleHazmat = false
    var vehicleLengthMm = 0
    var vehicleMaxSpeedKph = 0
    var vehicleTrailers = 0
    var vehicleType = 0
    var vehicleWeightKg = 0
}
