/*
 * Sets the activity's requested orientation from the is_tablet boolean resource: unrestricted when
 * true, portrait otherwise.
 */
package com.evdanex.video.utils

import android.app.Activity
import android.content.pm.ActivityInfo
import com.evdanex.video.R

object OrientationUtils {
    
    @JvmStatic
    fun applyTabletOrientation(activity: Activity) {
        activity.requestedOrientation = if (activity.resources.getBoolean(R.bool.is_tablet)) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }
}
