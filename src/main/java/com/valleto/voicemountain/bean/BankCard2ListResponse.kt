/*
 * Holds a nullable list of BankcardBean entries in a field named list.
 */
package com.valleto.voicemountain.bean

data class BankCard2ListResponse(
    var list: List<BankcardBean>? = null
)
