package com.valleto.voicemountain.service

/**
 * The envelope of every DataService response: code 0 is success, 2010 an expired login.
 * data is typed T so a success payload can be wrapped in NotNullData as it is.
 */
class BaseResponse<T>(
    val code: Int,
    val msg: String?,
    val data: T
)
