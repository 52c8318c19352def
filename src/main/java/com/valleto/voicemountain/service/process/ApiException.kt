/*
 * Turns any failure thrown during a network call into an ApiException that carries a string code
 * and a user-facing message. The single factory handleException checks the throwable's type in a
 * fixed order, and the first matching branch sets both values. HTTP failures keep their status
 * number as the code, while transport, SSL, parsing and runtime errors are given codes from
 * ApiErrorCode. Any type not listed falls through to the UNKNOWN code.
 */
package com.valleto.voicemountain.service.process

import android.net.ParseException
import android.text.TextUtils

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import org.json.JSONException

import retrofit2.HttpException

/**
 * The constructor is private, so handleException in the companion is the only way to create one.
 * code is always one of the HTTP status strings or ApiErrorCode values set below.
 */
class ApiException private constructor(val code: String, msg: String?) : Exception(msg) {

    companion object {
        @JvmStatic
        fun handleException(t: Throwable): ApiException {
            val msg: String?
            val code: String
            when (t) {
                is HttpException -> {
                    // The HTTP status becomes the code as it stands, e.g. a 503 response yields
                    // code "503". Statuses with no fixed message below still pass through with
                    // their own number.
                    val tCode = t.code()
                    code = tCode.toString()
                    msg = when (tCode) {
                        401 -> "未授权的请求"
                        403 -> "禁止访问"
                        404 -> "服务器地址未找到"
                        408 -> "请求超时"
                        417 -> "接口处理失败"
                        500 -> "服务器出错"
                        502 -> "无效的请求"
                        503 -> "服务器不可用"
                        504 -> "网关响应超时"
                        302 -> "网络错误"
                        else -> if (!TextUtils.isEmpty(t.message)) t.message else {
                            if (!TextUtils.isEmpty(t.localizedMessage)) t.localizedMessage else "未知错误"
                        }
                    }
                }
                is JSONException, is ParseException -> {
                    msg = "解析错误"
                    code = ApiErrorCode.PARSE_ERROR
                }
                is ConnectException -> {
                    msg = "连接失败"
                    code = ApiErrorCode.NETWORK_ERROR
                }
                is javax.net.ssl.SSLHandshakeException -> {
                    msg = "证书验证失败"
                    code = ApiErrorCode.SSL_ERROR
                }
                is java.security.cert.CertPathValidatorException -> {
                    msg = "证书路径没找到"
                    code = ApiErrorCode.SSL_NOT_FOUND
                }
                is javax.net.ssl.SSLPeerUnverifiedException -> {
                    msg = "无有效的SSL证书"
                    code = ApiErrorCode.SSL_NOT_FOUND
                }
                is org.apache.http.conn.ConnectTimeoutException, is SocketTimeoutException -> {
                    msg = "连接超时"
                    code = ApiErrorCode.TIMEOUT_ERROR
                }
                is ClassCastException -> {
                    msg = "类型转换出错"
                    code = ApiErrorCode.FORMAT_ERROR
                }
                is NullPointerException -> {
                    msg = "数据有空"
                    code = ApiErrorCode.NULL
                }
                is android.nfc.FormatException -> {
                    msg = "服务端返回数据格式异常"
                    code = ApiErrorCode.SERVE_FORMAT_ERROR
                }
                is UnknownHostException -> {
                    msg = "服务器地址未找到,请检查网络或Url"
                    code = ApiErrorCode.NOT_FOUND
                }
                else -> {
                    msg = "未知异常"
                    code = ApiErrorCode.UNKNOWN
                }
            }
            return ApiException(code, msg)
        }
    }
}
