package com.valleto.voicemountain.bean.request

/**
 * Adds a password, its confirmation, an SMS code, a recommender and an agreement flag of 1 to the
 * phone base.
 */
class RegisterRequest : BasePhoneRequest() {
    var password: String = ""
    var passwordConfirm: String = ""
    var smsCode: String = ""
    var recommender: String = ""
    var agreement: Int = 1
}
