/*
 * Converts between integer event codes and TripEventType constants in both directions.
 * toTripEventType maps a code to a constant and toInt maps a constant back, using the same pairs,
 * so codes 1 to 5 and 8 to 14 come back unchanged after a round trip.
 */
package com.brilabex.driving.data;

import kotlin.NoWhenBranchMatchedException;

import kotlin.jvm.internal.Intrinsics;

public final class TripEventKt {
    // Unknown codes map to Harsh.
    public static final com.brilabex.driving.data.TripEventType toTripEventType(int code) {
        // Codes 6 and 7 have no case, so they fall to the default; a round trip through toInt then
        // gives 0 instead of the original code, for example 7 becomes Harsh and then 0.
        switch (code) {
            case 1:
                return com.brilabex.driving.data.TripEventType.Acceleration;
            case 2:
                return com.brilabex.driving.data.TripEventType.Braking;
            case 3:
                return com.brilabex.driving.data.TripEventType.Cornering;
            case 4:
                return com.brilabex.driving.data.TripEventType.Distraction;
            case 5:
                return com.brilabex.driving.data.TripEventType.Speeding;
            case 8:
                return com.brilabex.driving.data.TripEventType.PotHole;
            case 9:
                return com.brilabex.driving.data.TripEventType.HoleInData;
            case 10:
                return com.brilabex.driving.data.TripEventType.CarCrash;
            case 11:
                return com.brilabex.driving.data.TripEventType.TailGating;
            case 12:
                return com.brilabex.driving.data.TripEventType.Traffic;
            case 13:
                return com.brilabex.driving.data.TripEventType.DashcamStart;
            case 14:
                return com.brilabex.driving.data.TripEventType.DashcamEnd;
            default:
                return com.brilabex.driving.data.TripEventType.Harsh;
        }
    }

    /**
     * Reverses toTripEventType: each listed constant returns the code that maps back to it, and
     * Harsh gives 0.
     */
    public static final int toInt(com.brilabex.driving.data.TripEventType tripEventType) {
        // A null argument throws here, before the switch is reached.
        Intrinsics.checkNotNullParameter(tripEventType, "<this>");
        switch (tripEventType) {
            case Harsh:
                return 0;
            case Acceleration:
                return 1;
            case Braking:
                return 2;
            case Cornering:
                return 3;
            case Distraction:
                return 4;
            case Speeding:
                return 5;
            case PotHole:
                return 8;
            case HoleInData:
                return 9;
            case CarCrash:
                return 10;
            case TailGating:
                return 11;
            case Traffic:
                return 12;
            case DashcamStart:
                return 13;
            case DashcamEnd:
                return 14;
            // Reached only for a constant not listed above; it throws instead of returning a
            // default code.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
