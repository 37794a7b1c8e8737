// Stand-in for the image picker library's AppSettingsHelper (lib.imagepicker.core.helper): opens
// this app's system settings page, where the user can grant a denied permission by hand.
package lib.imagepicker.core.helper

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object AppSettingsHelper {

    fun openAppSettings(activity: Activity) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", activity.packageName, null))
        activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
