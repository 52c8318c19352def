/*
 * Sends WeChat requests that open pages of one mini program in its release build. A single lazily
 * created instance holds an IWXAPI, and init must set it before any jump method runs. Each jump
 * builds a request with the fixed mini program user name and a page path, then sends it through
 * that API.
 */
package com.valleto.voicemountain.utils

import android.content.Context
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlin.LazyThreadSafetyMode

class MiniProgramJumpUtils private constructor() {

    companion object {
        const val APP_ID = "YOUR_WECHAT_APP_ID"
        const val USER_ID = "YOUR_MINI_PROGRAM_USER_NAME"

        /**
         * SYNCHRONIZED ensures that concurrent first accesses create only one instance.
         */
        val instance: MiniProgramJumpUtils by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            MiniProgramJumpUtils()
        }

        // For callers written as getInstance(); the JVM name keeps it apart from the property getter.
        @JvmName("instanceOf")
        fun getInstance() = instance
    }

    /**
     * Because api is lateinit, any jump called before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var api: IWXAPI

    fun init(context: Context) {
        api = WXAPIFactory.createWXAPI(context, APP_ID)
    }

    /**
     * Every request targets the release build of the mini program named by USER_ID; only the path
     * varies between requests.
     */
    private fun getJumpReq(path: String): WXLaunchMiniProgram.Req {
        val req = WXLaunchMiniProgram.Req()
        req.userName = USER_ID
        req.path = path
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
        return req
    }

    fun jump2HomePage() {
        // An empty path opens the mini program's home page.
        api.sendReq(getJumpReq(""))
    }

    fun jump2Workbench(status: Int?) {
        // A null status is interpolated as the text null, giving pages/hall/main?workStatus=null.
        api.sendReq(getJumpReq("pages/hall/main?workStatus=${status}"))
    }

    fun jump2College() {
        api.sendReq(getJumpReq("pages/index/main"))
    }

    fun jump2Mall() {
        api.sendReq(getJumpReq("pages/pointmall/main"))
    }

    fun jump2StarLevel() {
        api.sendReq(getJumpReq("pages/me/starlevel/main"))
    }

    fun jump2SingleService() {
        api.sendReq(getJumpReq("pages/logs/main"))
    }

    fun jump2WorkDetail(workId: Int?) {
        api.sendReq(getJumpReq("pages/workDetail/index/main?workId=$workId"))
    }

    fun jump2Badge() {
        api.sendReq(getJumpReq("pages/me/mybadge/main"))
    }

    fun jump2MessageDetail(messageId: Int?) {
        api.sendReq(getJumpReq("pages/infodetails/main?id=$messageId"))
    }

    fun jump2Sign() {
        api.sendReq(getJumpReq("pages/me/welfare/main"))
    }

    fun jump2Study() {
        api.sendReq(getJumpReq("pages/Class-home/main"))
    }

    fun jump2Question() {
        api.sendReq(getJumpReq("pages/QA-home/main"))
    }

    /**
     * Sends any page path as given, with no checks, so callers build their own query strings.
     */
    fun jump2Page(page: String){
        api.sendReq(getJumpReq(page) )
    }

}
