package com.izhuibei.android.service.process

/**
 * The business step's error: the server's code, with its message as the exception message.
 */
class BizException(val code: Int, msg: String?) : RuntimeException(msg)
