/*
 * Groups six bank card and location strings, each starting empty.
 */
package com.valleto.voicemountain.bean.request

class BindBankcardRequest {
    var bankName: String = ""
    var bankCard: String = ""
    var bankLogo: String = ""
    var bankCode: String = ""
    var province: String = ""
    var city: String = ""
}
