/*
 * Adds a fixed appId header and a token header to each request before it proceeds; the token is
 * read from saved preferences and is empty when none is stored.
 */
package com.valleto.voicemountain.service

import okhttp3.Interceptor
import okhttp3.Response

class CustomInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val oldRequest = chain.request()
        val newRequestBuilder = oldRequest.newBuilder()
        // 添加appId请求头
        newRequestBuilder.addHeader("appId", "MOBILE_ANDROID")
        val token = SpProvider.spUtils.getString("token", "")
        newRequestBuilder.addHeader("token", token)
        return chain.proceed(newRequestBuilder.build())
    }
}
