/*
 * Each test opens MainActivity, switches to the workbench tab and waits for the counts before
 * reading the badges for statuses 6, 1 and 60 in that order. The first test compares the badges
 * with counts taken from server state, then checks that the buttons hide their badges and record
 * one jump each; the second seeds its own works to check the badge cap and the hidden zero.
 */
package com.valleto.voicemountain.workbench

import android.view.View
import com.valleto.voicemountain.MainActivity
import com.valleto.voicemountain.SEED_PHONE
import com.valleto.voicemountain.freshUser
import com.valleto.voicemountain.host.Host
import com.valleto.voicemountain.launch
import com.valleto.voicemountain.login
import com.valleto.voicemountain.recordJumps
import com.valleto.voicemountain.service.SpProvider
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.fragment_workbench.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.UserWork
import stubserver.now

/** The workbench tab: counts of the user's works by state, and the jumps into the mini program. */
@RunWith(RobolectricTestRunner::class)
class WorkbenchTest {

    private fun workbench(): MainActivity {
        val a = launch(MainActivity::class.java).get()
        a.tab_work.performClick()
        // The wait is on the working badge, so each test needs at least one work in status 1 or
        // this wait never ends.
        Host.waitFor { a.tv_working_num.visibility == View.VISIBLE }
        return a
    }

    @Test
    fun countsComeFromServerAndEachButtonOpensItsStatus() {
        SpProvider.spUtils.putString("token", "")
        login()
        val counts = Host.server.state { val u = userByPhone(SEED_PHONE)!!; listOf(6, 1, 60).map { s -> userWorks.count { it.userId == u.id && it.status == s } } }
        val a = workbench()
        val badges = listOf(a.tv_unconfirmed_num, a.tv_working_num, a.tv_wait_account_num)
        assertEquals(counts.map { it.toString() }, badges.map { it.text.toString() })
        val jumps = recordJumps()
        listOf(a.btn_unconfirmed, a.btn_working, a.btn_wait_account).forEach { it.performClick() }
        // Clicking a button hides its badge.
        assertEquals(listOf(View.GONE, View.GONE, View.GONE), badges.map { it.visibility })
        // One jump is recorded per button in click order, with that button's status as workStatus.
        assertEquals(listOf(6, 1, 60).map { "pages/hall/main?workStatus=$it" }, jumps.map { it.path })
    }

    @Test
    fun countFrom100ShowsAs99PlusAndZeroIsHidden() {
        freshUser { u ->
            repeat(100) { userWorks += UserWork(nextId(), u.id, 9, 6, now()) }
            repeat(99) { userWorks += UserWork(nextId(), u.id, 9, 1, now()) }
        }
        val a = workbench()
        assertEquals("99+", a.tv_unconfirmed_num.text.toString())
        assertEquals("99", a.tv_working_num.text.toString())
        assertEquals(View.GONE, a.tv_wait_account_num.visibility)
    }
}
