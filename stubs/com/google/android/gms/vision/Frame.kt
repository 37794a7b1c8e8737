// Stand-in for Google Play services Vision's Frame: the image a detector looks at; here it
// carries only the Bitmap the app or the camera stand-in gives it.
package com.google.android.gms.vision

import android.graphics.Bitmap

class Frame private constructor(val bitmap: Bitmap) {

    class Builder {
        private var bitmap: Bitmap? = null

        fun setBitmap(bitmap: Bitmap): Builder {
            this.bitmap = bitmap
            return this
        }

        fun build(): Frame = Frame(bitmap ?: throw IllegalStateException("A frame needs a bitmap"))
    }
}
