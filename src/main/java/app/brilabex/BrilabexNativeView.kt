/*
 * Flutter platform view that hosts the Brilabex map fragment inside an inflated layout. The first
 * getView call checks whether Brilabex resources need updating. Once they are current, or when no
 * update is needed, it schedules the fragment attach on the main looper. Attaching waits for the
 * brilabexmap container to exist in the activity, retrying every second until it does, then
 * replaces that container's content with the single fragment instance.
 */
package app.brilabex

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.brilabex.aura.ResourceManager
import eu.transassist.transassistapp.R
import io.flutter.plugin.platform.PlatformView

class BrilabexNativeView(private val activity: FragmentActivity, brilabexNaviCallback: BrilabexNaviCallback) :
    PlatformView {

    private val view = LayoutInflater.from(activity).inflate(R.layout.brilabex_layout, null)
    private val fragment = BrilabexMapFragment(brilabexNaviCallback)

    /**
     * Set on the first call and never cleared, so later getView calls neither update resources nor
     * schedule another attach.
     */
    private var resourcesUpdating = false

    // Only the first call runs; onReady is invoked once the Brilabex resources are up to date.
    private fun ensureResourcesUpdated(onReady: () -> Unit)
    {
        if (resourcesUpdating) return

        resourcesUpdating = true
        val rm = ResourceManager(activity, null)
        if (rm.shouldUpdateResources())
        {
            rm.updateResources(object:ResourceManager.OnResultListener{
                override fun onError(errorCode: Int, message: String)
                {
                    // On failure only a toast is shown; onReady is not called, so no attach is
                    // scheduled.
                    Toast.makeText(activity, "Failed to update resources: $message", Toast.LENGTH_LONG).show()
                }

                override fun onSuccess()
                {
                    onReady()
                }

            })
        }else{
            onReady()
        }
    }

    private fun attachFragment()
    {
        try{
            // The container may not be in the activity's hierarchy yet, so this retries a second
            // later, with no limit on attempts.
            if(activity.findViewById<View>(R.id.brilabexmap) == null)
            {
                scheduleAttach()
                return
            }

            val fragmentManager: FragmentManager = activity.supportFragmentManager
            // replace swaps out any fragment already in R.id.brilabexmap, so repeated attempts leave
            // one instance.
            fragmentManager.beginTransaction().replace(R.id.brilabexmap, fragment).commit()
        }
        catch (e:Exception)
        {
            e.printStackTrace()
            e.message?.let { Log.e("BrilabexFragment", it) }
        }
    }

    private fun scheduleAttach()
    {
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({ attachFragment() }, 1000)
    }

    override fun getView(): View {

        ensureResourcesUpdated { scheduleAttach() }

        return view
    }

    override fun dispose() {
    }
}
