package com.valleto.voicemountain.wxapi

import android.support.v7.app.AppCompatActivity

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXEntryActivity : AppCompatActivity(), IWXAPIEventHandler {

    // IWXAPI 是第三方app和微信通信的openapi接口
    private var api: IWXAPI? = null
    private val TAG = "MicroMsg.WXEntryActivity"

    /**
     * Both callbacks are empty, so any request or response delivered here is ignored.
     */
    override fun onReq(p0: BaseReq?) {
    }

    override fun onResp(p0: BaseResp?) {
    }


}
