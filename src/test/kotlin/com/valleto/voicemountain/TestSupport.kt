package com.valleto.voicemountain

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.valleto.voicemountain.host.Host
import com.valleto.voicemountain.login.LoginActivity
import com.valleto.voicemountain.service.SpProvider
import kotlinx.android.synthetic.main.activity_login.*
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubserver.Store
import stubserver.User
import stubserver.md5

/** The account seeded in stubs/server/seed.json. */
const val SEED_PHONE = "13800138000"
const val SEED_PWD = "123456"

/** Logs in through the login screen, as a user does; returns once the token is stored and takes the start of MainActivity it queues. */
fun login(phone: String = SEED_PHONE, pwd: String = SEED_PWD) {
    Host.start()
    // SpProvider outlives a test: drop an earlier test's token so the wait below sees this login's.
    SpProvider.spUtils.putString("token", "")
    val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    activity.iet_number.content = phone
    activity.iet_pwd.content = pwd
    activity.btn_login.performClick()
    Host.waitFor { !SpProvider.spUtils.getString("token").isNullOrEmpty() }
    val app = shadowOf(RuntimeEnvironment.getApplication())
    Host.waitFor { app.peekNextStartedActivity() != null }
    while (app.nextStartedActivity != null) Unit
}

/** A new account made on the server, which [setup] gives what a test needs, logged in through the login screen. */
fun freshUser(setup: Store.(User) -> Unit = {}): User {
    val u = Host.start().state { newUser("1470000" + nextId(), md5(SEED_PWD), null).also { setup(it) } }
    login(u.phone)
    return u
}

/** The text of the last toast the app showed through MToast. */
fun lastToast(): String? =
    ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.tv_text)?.text?.toString()

/** Starts [cls] with [intent] extras as the app would, visible. */
fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): ActivityController<T> =
    Robolectric.buildActivity(cls, intent).setup()

/** The next activity [from] started, or null. */
fun nextStarted(from: Activity): Intent? = shadowOf(from).nextStartedActivity
