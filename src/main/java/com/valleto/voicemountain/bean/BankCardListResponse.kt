/*
 * Holds the same BankcardBean list, but in a field named bankcardList.
 */
package com.valleto.voicemountain.bean

data class BankCardListResponse(var bankcardList: List<BankcardBean>? = null)
