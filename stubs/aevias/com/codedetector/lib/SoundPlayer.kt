// Stand-in for the aevias codedetector scanner library's SoundPlayer: plays the raw sound resource
// it is given through a MediaPlayer, loading another one when the resource changes.
package aevias.com.codedetector.lib

import android.content.Context
import android.media.MediaPlayer

class SoundPlayer(private val context: Context, resId: Int) {
    private var player: MediaPlayer? = null
    private var loadedResId = 0

    init {
        load(resId)
    }

    fun play(resId: Int) {
        if (resId != loadedResId) {
            load(resId)
        }
        player?.let {
            it.seekTo(0)
            it.start()
        }
    }

    fun release() {
        player?.release()
        player = null
        loadedResId = 0
    }

    private fun load(resId: Int) {
        player?.release()
        // create gives null when the resource cannot be played
        player = MediaPlayer.create(context, resId)
        loadedResId = resId
    }
}
