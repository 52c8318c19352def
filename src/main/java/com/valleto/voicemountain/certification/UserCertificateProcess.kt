package com.valleto.voicemountain.certification

/**
 * Holds the in-progress certification answers shared across screens. reset() empties every field.
 */
object UserCertificateProcess {

    //身份证号码
    var idCard: String = ""
    //姓名
    var name: String = ""

    //身份证正面 photo url
    var frontIdCardImgUrl: String = ""
    //身份证反面 photo url
    var backIdCardImgUrl: String = ""
    //手持身份证 photo url
    var holdIdCardImgUrl: String = ""

    fun reset() {
        idCard = ""
        name = ""

        frontIdCardImgUrl = ""
        backIdCardImgUrl = ""
        holdIdCardImgUrl = ""
    }
}
