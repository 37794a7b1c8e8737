// Stand-in for Google Play services Vision's MultiProcessor: keeps one Tracker (made by the
// factory) for each item id in the detections, so every code in view gets its own tracker.
package com.google.android.gms.vision

import android.util.SparseArray

class MultiProcessor<T> private constructor(private val factory: Factory<T>) : Detector.Processor<T> {
    private val trackers = SparseArray<Tracker<T>>()

    override fun receiveDetections(detections: SparseArray<T>) {
        // Items no longer in the frame end their trackers.
        for (i in trackers.size() - 1 downTo 0) {
            if (detections.indexOfKey(trackers.keyAt(i)) < 0) {
                trackers.valueAt(i).onDone()
                trackers.removeAt(i)
            }
        }
        for (i in 0 until detections.size()) {
            val id = detections.keyAt(i)
            val item = detections.valueAt(i)
            var tracker = trackers.get(id)
            if (tracker == null) {
                tracker = factory.create(item)
                trackers.put(id, tracker)
                tracker.onNewItem(id, item)
            }
            tracker.onUpdate(item)
        }
    }

    override fun release() {
        for (i in 0 until trackers.size()) {
            trackers.valueAt(i).onDone()
        }
        trackers.clear()
    }

    interface Factory<T> {
        fun create(item: T): Tracker<T>
    }

    class Builder<T>(private val factory: Factory<T>) {
        fun build(): MultiProcessor<T> = MultiProcessor(factory)
    }
}
