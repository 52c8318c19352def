package com.valleto.voicemountain.bean.request

/**
 * Adds a nullable pay channel to the inherited page number and page size.
 */
class WithdrawListRequest : PageRequest() {
    var payChannel: Int? = null
}
