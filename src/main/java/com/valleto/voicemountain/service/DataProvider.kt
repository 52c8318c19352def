/*
 * Builds the single Retrofit client behind DataService calls and lets its base URL change at
 * runtime. Interceptors run on the way out in the order they were added, so responses reach
 * ResponseCheckInterceptor last.
 */
package com.valleto.voicemountain.service

import com.google.gson.GsonBuilder
import com.ihsanbal.logging.Level
import com.ihsanbal.logging.LoggingInterceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object DataProvider {

    var dataService: DataService

    // For callers written as getDataService(); the JVM name keeps it apart from the property getter.
    @JvmName("dataServiceOf")
    fun getDataService() = dataService

    private var mRetrofit: Retrofit

    /**
     * Connect, read and write each get their own 30000 ms, or 30 second, timeout. Logging is built
     * but switched off by loggable(false).
     */
    init {
        val builder = OkHttpClient.Builder()
                .addInterceptor(ResponseCheckInterceptor())
                .addInterceptor(LoggingInterceptor
                        .Builder()//构建者模式
                        .loggable(false) //是否开启日志打印
                        .setLevel(Level.BASIC) //打印的等级
                        .log(4) // 打印类型
                        .request("voice-mountain") // request的Tag
                        .response("voice-mountain")// Response的Tag
                        .build())
                .addInterceptor(CustomInterceptor())
                .connectTimeout(30000L, TimeUnit.MILLISECONDS)
                .readTimeout(30000L, TimeUnit.MILLISECONDS)
                .writeTimeout(30000L, TimeUnit.MILLISECONDS)
        // serializeNulls makes Gson write null request fields as explicit nulls instead of leaving
        // them out.
        mRetrofit = Retrofit.Builder()
                .baseUrl(EnvUtils.BASE_URL)
                .client(builder.build())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(
                        GsonBuilder()
                                .serializeNulls()
                                .create()
                ))
                .build()
        dataService = mRetrofit.create(DataService::class.java)
    }

    /**
     * newBuilder keeps the client and factories and swaps only the base URL. A DataService fetched
     * before this call still targets the old URL, so callers must read dataService again.
     */
    fun reloadBaseUrl(base: String) {
        mRetrofit = mRetrofit.newBuilder().baseUrl(base).build()
        dataService = mRetrofit.create(DataService::class.java)
    }

}
