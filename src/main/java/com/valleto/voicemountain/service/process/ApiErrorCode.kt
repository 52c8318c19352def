package com.valleto.voicemountain.service.process

/**
 * Codes are strings so HTTP status numbers and local failure codes can share the one code field of
 * ApiException.
 */
object ApiErrorCode {
    const val SERVE_FORMAT_ERROR = "-200"
    const val NULL = "-100"
    const val UNKNOWN = "1000" //未知异常
    const val PARSE_ERROR = "1001" //Json解析错误
    const val NETWORK_ERROR = "1002"//网络请求错误
    const val HTTP_ERROR = "1003"//Http错误
    const val SSL_ERROR = "1005"//SSL证书验证失败
    const val TIMEOUT_ERROR = "1006"//连接超时
    const val FORMAT_ERROR = "1008"//类型转换错误
    const val SSL_NOT_FOUND = "1007"

    //服务端
    const val HANDEL_ERROR = "417"//接口处理失败。
    /**
     * Server codes equal HTTP status numbers, so they match HttpException.code() once it is turned
     * into text.
     */
    const val FORBIDDEN = "403"//禁止访问
    const val NOT_FOUND = "404"//资源路径未找到。
    const val REQUEST_TIMEOUT = "408"//请求超时。
    const val INTERNAL_SERVER_ERROR = "500"//服务器端出错。
    const val BAD_GATEWAY = "502"//无效的请求。
    const val SERVICE_UNAVAILABLE = "503"//服务器不可用。
    const val GATEWAY_TIMEOUT = "504"//网关响应超时。
    const val UNAUTHORIZED = "401"//未授权的请求
    const val ACCESS_DENIED = "302"//网络错误
}
