package com.evrivex.scannerapp.settings

import android.app.AlertDialog
import android.content.Context
import android.preference.Preference
import android.util.AttributeSet
import com.evrivex.scannerapp.pro.R

/**
 * The scan-sound preference: offers the app's own sounds (sounds_name, with the raw resource
 * names in sounds_ids at the same index) and stores the pick as the sound's
 * "android.resource://<package>/<resource id>" uri, whose last segment is the raw resource id
 * that SettingsFragment's summary logic reads back.
 */
@Suppress("deprecation")
class ExtraRingtonePreference(context: Context, attrs: AttributeSet?) : Preference(context, attrs) {

    override fun onClick() {
        val soundsIds = context.resources.getStringArray(R.array.sounds_ids)
        // Read in step with sounds_ids: name i plays id i, so both arrays must keep the same
        // length and order.
        val soundsName = context.resources.getStringArray(R.array.sounds_name)
        // getIdentifier gives 0 for an unknown name, so a missing raw sound becomes a uri ending
        // in /0.
        val uris = soundsIds.map {
            "android.resource://" + context.packageName + "/" + context.resources.getIdentifier("raw/" + it, null, context.packageName)
        }
        // indexOf gives -1 when nothing is stored or the stored uri is not in the list. The list
        // then opens with no item checked.
        AlertDialog.Builder(context)
            .setTitle(title)
            .setSingleChoiceItems(soundsName, uris.indexOf(getPersistedString(""))) { dialog, which ->
                dialog.dismiss()
                // The change listener sees the new value first, as with the framework's own
                // preferences; only an accepted value is stored.
                if (callChangeListener(uris[which])) {
                    persistString(uris[which])
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
