/*
 * Brilabex map fragment that starts navigation and registers the given callback each time it
 * resumes, before the base resume.
 */
package app.brilabex

import com.brilabex.aura.embedded.BrilabexFragmentSupportV4

    public class BrilabexMapFragment(private val brilabexNaviCallback: BrilabexNaviCallback): BrilabexFragmentSupportV4()
{
    override fun onResume()
    {
        startNavi()
        setCallback(brilabexNaviCallback)
        super.onResume()
    }
}
