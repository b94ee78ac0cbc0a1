/*
 * Bridges navigation requests from the Flutter host API to the Brilabex SDK and receives the SDK's
 * event callbacks. Truck options and destinations are always stored as pending. They are applied
 * at once only after event 1010 has set navigationReady, and that event replays whatever was
 * stored last.
 */
package app.brilabex

import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.brilabex.aura.embedded.IApiCallback
import com.brilabex.sdk.api.ApiNavigation
import com.brilabex.sdk.api.ApiOptions
import com.brilabex.sdk.api.exception.NavigationException
import com.brilabex.sdk.api.model.Options
import com.brilabex.sdk.api.model.WayPoint
import navigation.NavigationApi

class BrilabexNaviCallback(private val activity: FragmentActivity?):IApiCallback, NavigationApi.HostApi
{

    // If a message is received to start guiding before the brilabex callback
    // indicates navigation is ready, cache the message instead.
    private var pendingOptions: NavigationApi.TruckParams? = null
    private var pendingDestination: NavigationApi.Destination? = null
    // Never reset once true, so requests after the first 1010 event go straight to the SDK.
    private var navigationReady = false


    private fun toTruckOptions(truck:NavigationApi.TruckParams): Options
    {
        val options = Options()
        options.bUseTruckAtt = 1
        // Dimensions are multiplied by 1000 and truncated, so a height of 2.5 becomes 2500.
        options.nTruckHeight = (1000*truck.height).toInt()
        options.nTruckWidth = (1000*truck.width).toInt()
        // Throws if totalWeight is null.
        options.nTruckWeightTotal = truck.totalWeight!!.toInt()
        return options
    }

    private fun toWayPoint(point:NavigationApi.Destination):WayPoint
    {
        // Coordinates are scaled by 100000 and truncated toward zero, so a latitude of 52.5
        // becomes 5250000.
        val lonScaled = (point.longitude*100000).toInt()
        val latScaled = (point.latitude*100000).toInt()
        return WayPoint("B", lonScaled, latScaled)
    }


    private fun applyOptions(options:Options)
    {
        ApiOptions.changeApplicationOptions(options, 0)
    }

    private fun applyTruckOptionsIfReady(truck:NavigationApi.TruckParams?)
    {
        if (!navigationReady) return
        truck?.let {
            applyOptions(toTruckOptions(it));
        }
    }

    private fun startNavigation(point:WayPoint){
        try {
            ApiNavigation.startNavigation(point, 0, false, 0)
        }catch (e:NavigationException)
        {
            // A failed start shows up only as a toast, and not at all when no activity was given.
            activity?.let{Toast.makeText(it, e.message, Toast.LENGTH_LONG).show()}
        }
    }

    private fun startNavigationIfReady(destination:NavigationApi.Destination?){
        if (!navigationReady) return
        destination?.let { startNavigation(toWayPoint(it)) }
    }


    override fun setTruckOptions(options: NavigationApi.TruckParams?) {
        // Stored even when applied at once, and a null replaces earlier options, so a later 1010
        // event replays only the latest value.
        pendingOptions = options;
        applyTruckOptionsIfReady(options);
    }

    override fun setDestination(destination: NavigationApi.Destination?) {
        pendingDestination = destination
        startNavigationIfReady(destination)
    }

    override fun onEvent(event: Int, data: String?) {
        // Event 1100 closes the host activity
        if (event == 1100)
        {
            activity?.finish()
        }

        if (event == 1010)
        {
            // Each 1010 event replays both pending values, so a repeated event starts navigation
            // to the stored destination again.
            navigationReady = true;
            // Event 1010 seems to indicate the Brilabex Api is ready to receive navigation requests
            applyTruckOptionsIfReady(pendingOptions)
            startNavigationIfReady(pendingDestination)
        }
    }

    override fun onServiceConnected() {
    }

    override fun onServiceDisconnected() {
    }
}
