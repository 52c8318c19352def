/*
 * Checks the requests the app sends to launch mini programs, the web page a type 3 banner opens,
 * and the WeChat entry screen. recordJumps replaces the private api field of
 * MiniProgramJumpUtils.instance with a dynamic proxy over IWXAPI. The proxy logs each sendReq
 * request into the returned list and forwards every call to the SDK object it replaced.
 */
package com.valleto.voicemountain

import android.content.ComponentName
import android.content.Intent
import android.support.v4.view.ViewPager
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.valleto.voicemountain.bean.BannerBean
import com.valleto.voicemountain.home.TopBannerPageAdapter
import com.valleto.voicemountain.host.Host
import com.valleto.voicemountain.utils.BannerJumpUtils
import com.valleto.voicemountain.utils.MiniProgramJumpUtils
import com.valleto.voicemountain.wxapi.WXEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Proxy

/**
 * Records the launch requests the app hands to the WeChat SDK (which still gets them: with the WeChat
 * app absent it answers false and sends nothing).
 */
fun recordJumps(): List<WXLaunchMiniProgram.Req> {
    val sent = ArrayList<WXLaunchMiniProgram.Req>()
    // Reflection is needed because api is private; the field keeps the proxy after this function
    // returns.
    val field = MiniProgramJumpUtils::class.java.getDeclaredField("api").apply { isAccessible = true }
    val sdk = field.get(MiniProgramJumpUtils.instance) as IWXAPI
    field.set(MiniProgramJumpUtils.instance, Proxy.newProxyInstance(IWXAPI::class.java.classLoader, arrayOf(IWXAPI::class.java)) { _, m, args ->
        if (m.name == "sendReq") sent.add(args[0] as WXLaunchMiniProgram.Req)
        // Calls without arguments pass null args, hence the empty-array fallback for the spread.
        m.invoke(sdk, *(args ?: emptyArray()))
    })
    // The list is live: it fills as the app sends requests after this returns.
    return sent
}

/** Mini-program jumps, the banner's web page and the WeChat entry. */
@RunWith(RobolectricTestRunner::class)
class JumpTest {

    @Test
    fun jumpsBuildLaunchRequestsWithTheCallersPath() {
        val sent = recordJumps()
        val context = RuntimeEnvironment.getApplication()
        BannerJumpUtils.jump(context, BannerBean(type = 2, linkId = 7))
        BannerJumpUtils.jump(context, null)
        BannerJumpUtils.jump(context, BannerBean(type = 99))
        MiniProgramJumpUtils.instance.jump2WorkDetail(12)
        // A null banner and the unknown type 99 still send a request, each with an empty path, so
        // four requests arrive in call order.
        assertEquals(listOf("pages/QA-detail/main?id=7", "", "", "pages/workDetail/index/main?workId=12"), sent.map { it.path })
        // each is a request the SDK accepts: the mini program's user name and the release type
        assertTrue(sent.all { it.checkArgs() && it.userName == MiniProgramJumpUtils.USER_ID
            && it.miniprogramType == WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE })
    }

    @Test
    fun bannerOfType3OpensItsLinkInTheWebPageScreen() {
        Host.start()
        val main = launch(MainActivity::class.java).get()
        val pager = main.findViewById<ViewPager>(R.id.vp_banner)
        Host.waitFor { pager.adapter != null }
        // Finds the first type 3 banner among those the stub server served.
        val banner = (pager.adapter as TopBannerPageAdapter).bannerList.indexOfFirst { it.type == 3 }
        pager.setCurrentItem(banner, false)
        Host.settle(200)
        (0 until pager.childCount).map { pager.getChildAt(it) }.first { it.left == pager.scrollX }.performClick()
        // Expected: an empty title, and the stub server's base URL followed by h5/activity.
        assertEquals("" to Host.server.baseUrl + "h5/activity", webPage(nextStarted(main)))
    }

    @Test
    fun wechatEntryHandsItsIntentToTheSdkAndCloses() {
        val context = RuntimeEnvironment.getApplication()
        val info = context.packageManager.getActivityInfo(ComponentName(context, WXEntryActivity::class.java), 0)
        // Exported, so other apps can start it.
        assertTrue(info.exported)
        val entry = launch(WXEntryActivity::class.java, Intent(context, WXEntryActivity::class.java)).get()
        assertTrue(entry.isFinishing)
    }
}
