package com.valleto.voicemountain.bean.request

/**
 * Holds only an ID number and real name, both starting empty.
 */
class UserInfoCertificateRequest {
    var idCard: String = ""
    var realName: String = ""
}
