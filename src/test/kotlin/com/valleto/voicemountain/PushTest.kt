/*
 * Feeds pass-through push messages to the app through PushManager.deliver, as the push SDK would,
 * then reads the notifications posted through the shadow NotificationManager.
 */
package com.valleto.voicemountain

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.igexin.sdk.PushManager
import com.igexin.sdk.message.GTTransmitMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Pass-through push messages, as the push SDK hands them to the service the app registered at start. */
@RunWith(RobolectricTestRunner::class)
class PushTest {

    private val context = RuntimeEnvironment.getApplication()

    private fun deliver(payload: String): List<Notification> {
        // The payload goes in as the raw bytes of the JSON string.
        PushManager.getInstance().deliver(context, GTTransmitMessage().apply { this.payload = payload.toByteArray() })
        // allNotifications holds everything posted so far in the test, so each call returns the
        // running total.
        return shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
    }

    @Test
    fun messagePostsNotificationThatOpensMain() {
        val posted = deliver("""{"msgType":"1","msgBody":{"content":"新任务上线","data":"快来领取吧"}}""")
        assertEquals(1, posted.size)
        val n = posted[0]
        assertEquals("新任务上线", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("快来领取吧", n.extras.getString(Notification.EXTRA_TEXT))
        // The notification's tap action must open MainActivity.
        val tap = shadowOf(n.contentIntent)
        assertTrue(tap.isActivity)
        assertEquals(MainActivity::class.java.name, tap.savedIntent.component?.className)
    }

    @Test
    fun malformedPayloadPostsNothing() {
        // Truncated JSON, and a msgBody that is a string rather than an object, both post no
        // notification, so the count stays 0 across the two calls.
        assertEquals(0, deliver("""{"msgBody":{"content":"x""").size)
        assertEquals(0, deliver("""{"msgBody":"text"}""").size)
    }
}
