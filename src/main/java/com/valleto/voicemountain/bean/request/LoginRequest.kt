/*
 * Extends the phone base with a password and an auto-login flag defaulting to one.
 */
package com.valleto.voicemountain.bean.request

class LoginRequest : BasePhoneRequest() {
    var password: String = ""
    var autoLogin: Int = 1
}
