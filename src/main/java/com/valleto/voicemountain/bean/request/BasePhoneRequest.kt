/*
 * Open base holding a user number and a type that defaults to 1; the login and register requests
 * extend it.
 */
package com.valleto.voicemountain.bean.request

open class BasePhoneRequest {
    var userNo: String = ""
    var type: Int = 1
}
