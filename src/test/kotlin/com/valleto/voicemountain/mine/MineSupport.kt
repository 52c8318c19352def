package com.valleto.voicemountain.mine

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.valleto.voicemountain.bean.*
import com.valleto.voicemountain.bean.request.*
import com.valleto.voicemountain.host.Host
import com.valleto.voicemountain.login
import com.valleto.voicemountain.service.DataProvider
import com.valleto.voicemountain.utils.DigestUtils
import com.valleto.voicemountain.utils.MiniProgramJumpUtils
import android.graphics.drawable.TransitionDrawable
import android.widget.ImageView
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import java.lang.reflect.Proxy

/** The WeChat app is absent here: records the path of every mini-program launch request the app sends. */
fun spyMiniProgram(): MutableList<String> {
    val sent = mutableListOf<String>()
    val api = Proxy.newProxyInstance(IWXAPI::class.java.classLoader, arrayOf(IWXAPI::class.java)) { _, m, args ->
        if (m.name == "sendReq") sent.add((args[0] as WXLaunchMiniProgram.Req).path)
        if (m.returnType == java.lang.Boolean.TYPE) true else null
    }
    MiniProgramJumpUtils::class.java.getDeclaredField("api").apply { isAccessible = true }.set(MiniProgramJumpUtils.instance, api)
    return sent
}

/** Registers [phone] on the server (code from its SMS log) and logs in with it through the login screen. */
fun freshLogin(phone: String) {
    Host.start()
    val service = DataProvider.dataService
    service.registerCode(BasePhoneRequest().apply { userNo = phone }).blockingFirst()
    service.register(RegisterRequest().apply {
        userNo = phone
        password = DigestUtils.md5Encode("123456")
        passwordConfirm = password
        smsCode = Host.server.sentCode(phone)!!
    }).blockingFirst()
    login(phone, "123456")
}

/** The logged-in user's profile as the server answers it now. */
fun serverUser(): UserInfoBean = DataProvider.dataService.userInfo().blockingFirst().data

/** Glide has put a loaded picture here (fading in from the placeholder, or at once from its cache). */
fun ImageView.loaded() = drawable is GlideDrawable || drawable is TransitionDrawable
