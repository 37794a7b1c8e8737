// Stand-in for Google Play services Vision's Tracker: follows one detected item from the frame it
// first appears in (onNewItem) through the frames that still show it (onUpdate) until it leaves
// the view (onDone).
package com.google.android.gms.vision

/**
 * Play services' Tracker also has onMissing; this stub lacks it.
 */
open class Tracker<T> {
    open fun onNewItem(id: Int, item: T) {}

    open fun onUpdate(item: T) {}

    open fun onDone() {}
}
