/*
 * Holds one bank card string, which starts empty until assigned.
 */
package com.valleto.voicemountain.bean.request

class BankInfoRequest {
    var bankCard: String = ""
}
