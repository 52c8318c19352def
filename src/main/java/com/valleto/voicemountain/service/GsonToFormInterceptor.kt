/*
 * Turns a JSON object request body into a form-encoded POST, one field per top-level key, with
 * each value sent as its text.
 */
package com.valleto.voicemountain.service

import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okio.Buffer
import org.json.JSONObject

class GsonToFormInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder().build()
        val bodyBuffer = Buffer()
        val requestBody = request.body
        val formBodyBuilder = FormBody.Builder()
        if (requestBody != null) {
            requestBody.writeTo(bodyBuffer)
            val jsonObject = JSONObject(bodyBuffer.readUtf8())
            val keys = jsonObject.keys()
            while (keys.hasNext()){
                val key = keys.next()
                // Null-valued keys are left out, so {"page":1,"name":null} is sent as page=1.
                // Nested objects or arrays go as their JSON text.
                if (jsonObject.isNull(key)) continue
                val value = jsonObject.get(key)
                //这里拿到参数后重新添加到FormBody.Builder中
                formBodyBuilder.add(key, value.toString())
            }
        }
        // Even a request with no body goes out as a POST with an empty form.
        val requestBuilder = Request.Builder().post(formBodyBuilder.build()).url(request.url)
        return chain.proceed(requestBuilder.build())
    }
}
