/*
 * Lets web content's full-screen request take over the activity: showing adds the supplied view
 * over the whole window decor, forces sensor landscape and hides the system bars, while hiding
 * removes it, notifies the stored callback and restores the saved orientation and visible system
 * UI. Both methods share the view, callback and orientation fields, and hiding with nothing shown
 * does nothing.
 */
package com.ralmeria.app.ui.player

import android.app.Activity
import android.view.View
import android.webkit.WebChromeClient
import android.widget.FrameLayout

internal class FullscreenChromeClient(
    private val activity: Activity,
) : WebChromeClient() {
    private var customView: View? = null
    private var callback: CustomViewCallback? = null
    private var originalOrientation = activity.requestedOrientation

    override fun onShowCustomView(
        view: View,
        cb: CustomViewCallback,
    ) {
        // A show request while a view is already displayed only closes the current one rather than
        // stacking a second.
        if (customView != null) {
            onHideCustomView()
            return
        }
        customView = view
        callback = cb
        // This is read again here so that hiding restores the orientation in effect at this show.
        originalOrientation = activity.requestedOrientation
        val decor = activity.window.decorView as FrameLayout
        // The custom view covers the whole decor.
        decor.addView(
            view,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
        )
        @Suppress("SourceLockedOrientationActivity")
        activity.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        activity.window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    override fun onHideCustomView() {
        val view = customView ?: return
        val decor = activity.window.decorView as FrameLayout
        decor.removeView(view)
        customView = null
        callback?.onCustomViewHidden()
        callback = null
        activity.requestedOrientation = originalOrientation
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }
}
