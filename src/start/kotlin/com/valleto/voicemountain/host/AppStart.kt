package com.valleto.voicemountain.host

import android.os.Looper
import android.widget.TextView
import com.valleto.voicemountain.MainActivity
import com.valleto.voicemountain.R
import com.valleto.voicemountain.splash.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start (`mvn -B -ntp test -Pstart`): launches the manifest's launcher activity in Robolectric
 * against stubs/server, agrees in the first-launch consent dialog, prints the texts of the screen it
 * reaches and saves that screen as target/start-main.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {

    @Test
    fun start() {
        val server = Host.start()
        println("backend replacement at ${server.baseUrl}")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btn_positive).performClick()
        val next = shadowOf(splash).nextStartedActivity
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        Host.settle(3000)
        println("screen: ${main.javaClass.simpleName}")
        Host.texts(main.window.decorView).forEach { println("  $it") }
        val png = File("target/start-main.png")
        Host.screenshot(main, png)
        println("saved ${png.absolutePath}")
    }
}
