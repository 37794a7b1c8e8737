// Stand-in for Google Play services Vision's Detector: detect() finds items in a frame; frames
// that a camera source feeds in go through detect() to the processor set on the detector.
package com.google.android.gms.vision

import android.util.SparseArray

abstract class Detector<T> {
    private var processor: Processor<T>? = null

    /** Items found in the frame, keyed by an id that stays the same while an item stays in view. */
    abstract fun detect(frame: Frame): SparseArray<T>

    fun setProcessor(processor: Processor<T>) {
        this.processor = processor
    }

    /** The camera source's path: detect, then hand the detections on to the processor. */
    fun receiveFrame(frame: Frame) {
        processor?.receiveDetections(detect(frame))
    }

    fun release() {
        processor?.release()
        processor = null
    }

    interface Processor<T> {
        fun receiveDetections(detections: SparseArray<T>)

        fun release()
    }
}
