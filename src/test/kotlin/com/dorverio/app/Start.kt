/*
 * Saves a picture of the app's first real screen. It launches MainActivity as a first-time user,
 * waits past the splash for onboarding, then draws the window's decor view into an ARGB bitmap and
 * writes it as a PNG. NATIVE graphics mode makes Robolectric render real pixels. The target folder
 * must already exist for the file to open.
 */
package com.dorverio.app

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (see README): runs MainActivity in Robolectric against the stand-in server of
 * stubs/, lets it reach its first screen after the splash, and saves that screen to target/digitex-start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : AppTest() {
    @Test fun start() {
        launch(onboarded = false).use { scenario ->
            see("Welcome to Digitex")
            scenario.onActivity { a ->
                val view = a.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/digitex-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        println("Saved the screen MainActivity reached to target/digitex-start.png")
    }
}
