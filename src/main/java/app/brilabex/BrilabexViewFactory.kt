/*
 * Creates the Flutter platform view for Brilabex. It builds one BrilabexNativeView on the first
 * create call and returns that same instance for every later call, whatever viewId or args are
 * passed.
 */
package app.brilabex

import android.content.Context
import androidx.fragment.app.FragmentActivity
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class BrilabexViewFactory(
    private val activity:FragmentActivity, private val brilabexNaviCallback: BrilabexNaviCallback):PlatformViewFactory(io.flutter.plugin.common.StandardMessageCodec.INSTANCE)
{

private var cachedView: BrilabexNativeView? = null

override fun create(context:Context?, viewId:Int, args:Any?): PlatformView
{
    cachedView?.let { return it }
    return BrilabexNativeView(activity, brilabexNaviCallback).also {cachedView = it}
}
}
