package com.brilabex.driving.simulation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.brilabex.driving.Driving
import com.brilabex.driving.trips.TripRecord

class SimulationManager(private val driving: Driving) {

    private val _isSimulationRunningLiveData = MutableLiveData(false)

    val isSimulationRunningLiveData: LiveData<Boolean>
        get() = _isSimulationRunningLiveData

    /**
     * Starts simulation job.
     * It will send data by original intervals,
     * but it can be stretched by providing value to [playbackSpeed] parameter.
     * @param playbackSpeed The value how much original playback is stretched.
     * @return false when a simulation or a trip is already running.
     */
    fun play(trip: TripRecord, playbackSpeed: Float = 1.0F): Boolean {
        // The running flag is not set here; it changes only through setSimulationRunning, so this
        // check sees whatever state was last reported.
        if (_isSimulationRunningLiveData.value == true || driving.isTripRunning()) {
            return false
        }
        driving.runSimulation(trip.fileName, trip.dir.canonicalPath, playbackSpeed)
        return true
    }

    /**
     * MutableLiveData.setValue must be called on the main thread.
     */
    internal fun setSimulationRunning(isRunning: Boolean) {
        _isSimulationRunningLiveData.value = isRunning
    }

    fun stop() {
        driving.stopSimulation()
    }

}
