/*
 * Rewrites text-type response bodies so that an empty-string data field becomes null before Gson
 * parses it. Other content types pass through unchanged.
 */
package com.valleto.voicemountain.service

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

/**
 * 验证响应
 * json 到结构体解析bug
 * "data": "" -> "data": null 解析失败默认为null
 */
class ResponseCheckInterceptor : Interceptor{
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest: Request = chain.request()
        var response: Response = chain.proceed(originalRequest)
        val body = response.body!!
        val subtype = body.contentType()?.subtype

        //文件上传返回不予处理
        if (isNotFileRequest(subtype)) {
            // Matching is literal, with exactly one space after the colon, so "data":"" is left as
            // is. Reading string() consumes the body, so a new one must be attached.
            val rawJson: String = body.string().replace("\"data\": \"\"", "\"data\": null")
            val newBody = ResponseBody.create(body.contentType(), rawJson)
            response = response.newBuilder().body(newBody).build()
        }

        return response
    }

    private fun isNotFileRequest(subtype: String?): Boolean {
        return subtype?.run {
            contains("json") or contains("xml") or contains("plain") or contains("html")
        } ?: false
    }
}
