package com.valleto.voicemountain.bean.request

/**
 * Holds an ID number, a real name and three ID card image strings, all empty.
 */
class UserCertificateRequest {
    var idCard: String = ""
    var realName: String = ""
    var idCardImageFront: String = ""
    var idCardImageBack: String = ""
    var idCardImageHand: String = ""
}
