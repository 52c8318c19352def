/*
 * Holds app-wide constants: numeric product-line ids, and the string keys under which the token,
 * phone number and two hint values are stored.
 */
package com.valleto.voicemountain

object Constant {

    //产品线id
    const val CHANNEL_HAO_HUO = 4000
    const val CHANNEL_QING_TUAN = 1010
    const val CHANNEL_YFG = 4010
    const val CHANNEL_LIAN_LIAN = 1000

    // token在sp中对应的key值
    const val KEY_TOKEN = "token"
    // 手机号在sp中对应的key值
    const val KEY_PHONE = "phone"
    const val KEY_PROTOCOL_HINT = "protocol_hint"
    const val KEY_SINGLE_SERVICE_HINT = "single_service_hint"

}
