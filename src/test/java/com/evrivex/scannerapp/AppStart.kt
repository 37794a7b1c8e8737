/*
 * Follows the app's launch chain in one test. Each turn builds the activity named by the last
 * started intent, advances the main looper until that activity starts another, records the screen
 * and moves on. The chain stops when no started intent names a component, or after five screens.
 */
package com.evrivex.scannerapp

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start under Robolectric, its host here: launches SplashActivity as the launcher does,
 * lets its delays run, follows each activity it starts, and prints each screen's class and texts,
 * with a PNG of it under target/start/. With -Dcodedetector.camera.dir=<folder of code images> the
 * scanner screen scans them. Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        // Permissions are granted on this application's shadow before the first activity is built,
        // so checks made while SplashActivity starts already see them.
        val app = RuntimeEnvironment.getApplication()
        // The user grants what the app asks for.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS)
        var intent: Intent? = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(app, SplashActivity::class.java.name)
        val out = File("target/start").apply { mkdirs() }
        var step = 0
        // The cap of five turns keeps a screen that restarts itself, or two screens that start
        // each other, from looping forever.
        while (intent != null && step < 5) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            // setup() takes the activity through create, start, postCreate, resume and visible, so
            // it is on screen before the looper runs.
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            var next: Intent? = null
            // Waits up to 50 rounds of 200 ms looper time, 10 s in all, each with 20 ms of real
            // sleep for work on other threads. The first start that names a component ends the
            // wait.
            for (i in 0 until 50) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
                Thread.sleep(20)
                next = shadowOf(activity).nextStartedActivity
                if (next != null && next.component != null) break
            }
            step++
            println("== screen $step: ${type.name}")
            texts(activity.window.decorView).forEach { println("   $it") }
            png(activity.window.decorView, File(out, "$step-${type.simpleName}.png"))
            if (activity is TCActivity) {
                println("   (the user accepts the policy)")
                activity.findViewById<View>(ViewIds.btnAccept).performClick()
                // nextStartedActivity removes the intent it returns, so this reads the start
                // caused by the click, not the one seen above.
                next = shadowOf(activity).nextStartedActivity
            }
            intent = next?.takeIf { it.component != null }
        }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    private fun png(view: View, file: File) {
        // Bitmap.createBitmap rejects a zero width or height, so a view that is not yet laid out
        // still gets a 1×1 picture.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   (picture: ${file.path})")
    }
}
