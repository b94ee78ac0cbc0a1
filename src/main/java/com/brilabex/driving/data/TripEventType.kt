/*
 * Enums for the kinds of trip events and for the engine's detector and trip states. DetectorState
 * and TripState list their constants in the order of the engine's values 0, 1 and 2.
 */
package com.brilabex.driving.data

/**
 * Kinds of driving events; TripEventKt maps them to and from the engine's codes.
 */
enum class TripEventType {
    Harsh, Acceleration, Braking, Cornering, Distraction, Speeding, PotHole, HoleInData, CarCrash,
    TailGating, Traffic, DashcamStart, DashcamEnd
}

/**
 * Orientation of the detector in the vehicle, as the engine reports it (0, 1, 2).
 */
enum class DetectorState { Disoriented, HasGravity, Oriented }

/**
 * The engine's trip state (0, 1, 2).
 */
enum class TripState { NotStarted, PossiblyStarted, Started }
