/*
 * Receives callbacks from WeChat through the Open SDK. onCreate creates an IWXAPI with the APP_ID
 * from MiniProgramJumpUtils and hands the launching intent to handleIntent with this activity as
 * the handler. It then finishes at once. onReq and onResp do nothing.
 */
package com.valleto.voicemountain.wxapi

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.valleto.voicemountain.utils.MiniProgramJumpUtils

class WXEntryActivity : AppCompatActivity(), IWXAPIEventHandler {

    // IWXAPI 是第三方app和微信通信的openapi接口
    private var api: IWXAPI? = null
    private val TAG = "MicroMsg.WXEntryActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, MiniProgramJumpUtils.APP_ID, false)
        // The SDK reads WeChat's request or response from the intent and calls onReq or onResp.
        api?.handleIntent(intent, this)
        // Closing straight after handleIntent means the activity shows no screen of its own.
        finish()
    }

    override fun onReq(p0: BaseReq?) {
    }

    override fun onResp(p0: BaseResp?) {
    }


}
